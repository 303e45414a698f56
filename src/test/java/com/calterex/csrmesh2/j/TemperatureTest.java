package com.calterex.csrmesh2.j;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemperatureTest {

    @Test
    public void belowZeroKeepsTheTwoByteWireValue() {
        assertEquals(0xFFE0, new InternalAirTemperature(-1f).getValue());
        assertEquals(0xFFF0, new DesiredAirTemperature(-0.5f).getValue());
        assertEquals(688, new DesiredAirTemperature(21.5f).getValue());
    }
}
