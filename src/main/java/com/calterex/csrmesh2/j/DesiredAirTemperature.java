package com.calterex.csrmesh2.j;

/**
 * Desired air temperature
 */
public final class DesiredAirTemperature extends TemperatureSetting{
    /**
     * Raw values are temperature times this factor. The factor is read at construction, so
     * changing it only affects objects created afterwards.
     */
    public static double multiplier = 32.0;

    /**
     * Create a desired air temperature object from given temperature value
     * @param temperature With 1/multiplier resolution (eg, 0.5 resolution if multiplier = 2)
     */
    public DesiredAirTemperature(float temperature) {
        super(TemperatureType.DESIRED_AIR_TEMPERATURE);
        // Scales and truncates toward zero: 21.5 becomes 688. A negative result is kept as its
        // two-byte wire value, so -1 becomes 0xFFE0.
        setValue(((short)(temperature * multiplier)) & 0xFFFF);
    }
}
