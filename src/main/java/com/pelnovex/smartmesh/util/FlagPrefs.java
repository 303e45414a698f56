/*
 * Reads and writes boolean flags in one private preferences file shared by both methods; a key
 * never set reads as false.
 */
package com.pelnovex.smartmesh.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FlagPrefs {
    public static boolean getFlag(Context context,String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Lasko", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(key,false);
    }
    public static void setFlag(Context context,String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Lasko", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }
}
