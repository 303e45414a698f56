/*
 * Platform Switch subclass that adds nothing; the attribute constructor lets layouts inflate it
 * under this package name.
 */
package com.pelnovex.smartmesh.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off switch of the central box screen (layout id power_switch). It behaves as the platform
 * switch: setChecked and a CompoundButton.OnCheckedChangeListener.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
