package com.pelnovex.smartmesh.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagPrefsTest {

    @Test
    public void keepsAFlagAndReadsAnUnsetOneAsFalse() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(FlagPrefs.getFlag(context, "privacy"));
        FlagPrefs.setFlag(context, "privacy", true);
        assertTrue(FlagPrefs.getFlag(context, "privacy"));
    }
}
