/*
 * Four power modes whose ordinals callers map onto cloud request enums.
 */
package com.calterex.csrmesh2;

public enum PowerMode
{
	OFF,
	ON,
	STANDBY,
	ON_FROM_STANDBY
}
