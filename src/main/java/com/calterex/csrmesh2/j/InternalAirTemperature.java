package com.calterex.csrmesh2.j;

/**
 * Internal air temperature
 */
public final class InternalAirTemperature extends TemperatureSetting{
    /**
     * Raw values are temperature times this factor. The factor is read when each object is built.
     */
    public static double multiplier = 32.0;

    /**
     * Create an internal air temperature object from given temperature value
     * @param temperature With 1/multiplier resolution (eg, 0.5 resolution if multiplier = 2)
     */
    public InternalAirTemperature(float temperature) {
        super(TemperatureType.INTERNAL_AIR_TEMPERATURE);
        // With multiplier 32, 20.25 gives 648. Fractions below 1/32 are dropped, and negative
        // temperatures are kept as their two-byte wire value.
        setValue(((short)(temperature * multiplier)) & 0xFFFF);
    }
}
