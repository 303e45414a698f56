package com.pelnovex.smartmesh.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.pelnovex.smartmesh.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Utilities for mesh devices and their preferences.
 */
public class MeshUtils {

    // The key's length.
    private static final int KEY_LENGTH = 16;

    // The name will be saved to preferences as key.
    private static final String MANAGER_NAME_KEY = "MANAGER_NAME_KEY";

    private static final String SHOW_GROUP_REMIND_KEY = "SHOW_GROUP_REMIND_KEY";
    private static final String SHOW_SCENE_REMIND_KEY = "SHOW_SCENE_REMIND_KEY";
    private static final String SHOW_SCAN_REMIND_KEY = "SHOW_SCAN_REMIND_KEY";
    private static final String SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY =
            "SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY";

    /**
     * Bitwise OR of two bytes.
     *
     * @return int
     */
    public static int orBytes(byte b1, byte b2) {
        // Bytes are sign-extended to int, so a negative byte sets all upper bits. orBytes(0x01,
        // (byte) 0x80) gives 0xFFFFFF81, which is -127.
        return b1 | b2;
    }


    /**
     * Reads the string as pairs of hex digits. Input is lowercased first, so A-F are accepted.
     * Example: "0a:ff" gives [10, 255]. A null string throws NullPointerException.
     */
    public static int[] hexStringToInts(String hexString) {
        int j = 0;
        hexString = hexString.toLowerCase();
        char[] hex = new char[2];
        int[] buffer = new int[hexString.length() / 2];
        // The loop stops before the last character, so a lone trailing digit is ignored.
        // Characters that are not hex digits are skipped one at a time.
        for (int i = 0; i < hexString.length() - 1; ) {
            char c = hexString.charAt(i++);
            if ((c < 0x30 || c > 0x39) && (c < 0x61 || c > 0x66)) {
                Log.e("apps", "c = " + c);
                continue;
            }
            // A valid hex digit starts a pair; the next character completes it.
            hex[0] = c;
            // This second character is not checked. A non-hex one makes parseInt throw
            // NumberFormatException.
            hex[1] = hexString.charAt(i++);
            String data = String.valueOf(hex);
            buffer[j++] = Integer.parseInt(data, 16);
        }
        // Skipped characters leave unused slots at the end, so the array is trimmed to the pairs
        // actually read.
        if (j < buffer.length) {
            return Arrays.copyOf(buffer, j);
        }
        return buffer;
    }

    /**
     * dp ==> px
     *
     * @return int
     */
    public static int dipToPx(int value, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    /**
     * Get the manager's name.
     *
     * @param context The context to access the preferences.
     * @return the string from preferences.
     */
    public static String getManagerName(Context context) {
        // The name is kept in a preferences file named after the key itself. Returns null when no
        // name has been saved.
        SharedPreferences preferences = context.getSharedPreferences(
                MANAGER_NAME_KEY, Context.MODE_PRIVATE);
        return preferences.getString(MANAGER_NAME_KEY, null);
    }

    /**
     * Convert an address from the key.
     *
     * @param key The Mesh's key.
     * @return The address, or -1 will be returned if an error occurs.
     */
    public static int addressFromKey(String key) {
        // Check the key.
        if (key == null || key.length() != 2 * KEY_LENGTH) {
            // The key must be exactly 32 characters.
            return MeshConstants.NONE;
        }

        // Get the address from the last two bytes of the key.
        int[] keyBytes = parseKeyBytes(key);
        // parseKeyBytes returns signed values from -128 to 127, so 0x100 is added to negatives to
        // get 0..255. Bytes 0xAB and 0xCD give addr 0xABCD.
        int tmp = keyBytes[KEY_LENGTH - 2] < 0 ? keyBytes[KEY_LENGTH - 2] + 0x100 : keyBytes[KEY_LENGTH - 2];
        int addr = tmp << 8;
        tmp = keyBytes[KEY_LENGTH - 1] < 0 ? keyBytes[KEY_LENGTH - 1] + 0x100 : keyBytes[KEY_LENGTH - 1];
        // Worked example: 0xABCD is 43981. 43981 % 0x7FFE (32766) is 11215, and 11215 + 0x8001
        // gives 0xABD0.
        addr |= tmp;

        //The address ranges from 0x8001 to 0xfffe
        return ((addr & 0xffff) % (0x8000 - 2)) + 1 + MeshConstants.ADDRESS_BASE;
    }

    /**
     * Convert the device type to device name.
     *
     * @return String
     */
    public static String getDeviceName(Context context, String deviceType) {
        // Some names match more than one code. An unmatched code returns the literal "Unknown",
        // which is not a string resource. A null deviceType throws NullPointerException.
        if (deviceType.equals("4192") || deviceType.equals("10722767")) {
            return context.getString(R.string.device_light_text);
        } else if (deviceType.equals("4195") || deviceType.equals("302553")) {
            return context.getString(R.string.device_heater_text);
        } else if (deviceType.equals("4194") || deviceType.equals("6397401")) {
            return context.getString(R.string.device_sensor_text);
        } else if (deviceType.equals("4196") || deviceType.equals("8292") || deviceType.equals("16484") || deviceType.equals("15572441")) {
            return context.getString(R.string.device_switch_text);
        } else if (deviceType.equals("16483")) {
            return context.getString(R.string.device_panel_light_text);
        } else if (deviceType.equals("8289")) {
            return context.getString(R.string.device_mesh_box_text);
        } else if (deviceType.equals("12386")) {
            return context.getString(R.string.device_mesh_relay_text);
        } else if (deviceType.equals("57444")) {
            return context.getString(R.string.device_touch_panel_text);
        } else if (deviceType.equals("8293")) {
            return context.getResources().getString(R.string.device_mesh_radar_box_text);
        } else if (deviceType.equals("20582")) {
            return context.getString(R.string.device_mesh_dp05_text);
        } else if (deviceType.equals("24679")) {
            return context.getString(R.string.device_glh_box_text);
        } else if (deviceType.equals("28776")) {
            return context.getString(R.string.device_gll_box_text);
        } else if (deviceType.equals("32873")) {
            return context.getString(R.string.device_human_sensor_text);
        } else if (deviceType.equals("32880")) {
            return context.getString(R.string.device_illumination_sensor_text);
        }

        return "Unknown";
    }

    /**
     * Convert the content to MD5.
     *
     * @param string The original content.
     * @return The result as hex string.
     */
    public static String md5Hex(String string) {
        // A digest or encoding failure returns an empty string instead of throwing. A null input
        // still throws NullPointerException.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes("UTF-8"));
            byte[] b = md.digest();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                // Single-digit bytes get a leading zero, so 0x0f becomes "0f". The result is
                // always 32 lowercase hex characters.
                if (Integer.toHexString(0xff & b[i]).length() == 1) {
                    result.append("0").append(Integer.toHexString(0xff & b[i]));
                } else {
                    result.append(Integer.toHexString(0xff & b[i]));
                }
            }
            return result.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parse the key string, and get bytes of the value.
     */
    public static int[] parseKeyBytes(String key) {
        // Always reads exactly 16 values from the first 32 characters. A shorter key throws
        // ArrayIndexOutOfBoundsException, and extra characters are ignored. Values are signed, so
        // "ff" gives -1.
        int[] result = new int[KEY_LENGTH];
        byte[] keyBytes = key.getBytes();
        for (int i = 0; i < result.length; i++) {
            result[i] = hexPairToByte(keyBytes[i * 2], keyBytes[i * 2 + 1]);
        }
        return result;
    }

    /**
     * Whether to remind the user to create a add network
     * Acquiescent remind.
     *
     * @param context The context to access the preferences.
     * @return true will remind, and false is not.
     */
    public static boolean isCreateJoinRemindEnabled(Context context) {
        // Defaults to true, so the reminder shows until it is turned off. Each reminder flag has
        // its own preferences file, named after its key.
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY, true);
    }

    /**
     * Whether to remind users to create a group
     *
     * @param context The context to access the preferences.
     * @return true will remind, and false is not.
     */
    public static boolean isGroupRemindEnabled(Context context) {
        // Same default of true, kept in the group reminder's own file.
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_GROUP_REMIND_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_GROUP_REMIND_KEY, true);
    }

    /**
     * Whether to prompt the user to scan.
     * Acquiescent remind.
     *
     * @param context The context to access the preferences.
     * @return true will remind, and false is not.
     */
    public static boolean isScanRemindEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_SCAN_REMIND_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_SCAN_REMIND_KEY, true);
    }

    /**
     * Whether to remind users to create a scene
     * Acquiescent remind.
     *
     * @param context The context to access the preferences.
     * @return true will remind, and false is not.
     */
    public static boolean isSceneRemindEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_SCENE_REMIND_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_SCENE_REMIND_KEY, true);
    }

    /**
     * Set the manager's name to preferences.
     *
     * @param context     The context to access the preferences.
     * @param managerName The manager's name.
     */
    public static void setManagerName(Context context, String managerName) {
        // commit() writes synchronously. A null name is stored as a removal, so getManagerName
        // then returns null.
        SharedPreferences preferences = context.getSharedPreferences(
                MANAGER_NAME_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MANAGER_NAME_KEY, managerName);
        editor.commit();
    }


    /**
     * Whether to remind the user to create a add network
     * Acquiescent remind.
     *
     * @param context              The context to access the preferences.
     * @param isCreateJoinRemindEnabled true will remind, and false is not.
     */
    public static void setCreateJoinRemindEnabled(Context context, boolean isCreateJoinRemindEnabled) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_CREATE_OF_JOIN_NETWORK_REMIND_KEY, isCreateJoinRemindEnabled);
        editor.commit();
    }

    /**
     * Whether to remind users to create a group
     *
     * @param context              The context to access the preferences.
     * @param isGroupRemindEnabled true will remind, and false is not.
     */
    public static void setGroupRemindEnabled(Context context, boolean isGroupRemindEnabled) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_GROUP_REMIND_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_GROUP_REMIND_KEY, isGroupRemindEnabled);
        editor.commit();
    }

    /**
     * Whether to prompt the user to scan.
     * Acquiescent remind.
     *
     * @param context            The context to access the preferences.
     * @param isScanRemindEnabled true will remind, and false is not.
     */
    public static void setScanRemindEnabled(Context context, boolean isScanRemindEnabled) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_SCAN_REMIND_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_SCAN_REMIND_KEY, isScanRemindEnabled);
        editor.commit();
    }

    /**
     * Whether to remind users to create a scene
     * Acquiescent remind.
     *
     * @param context             The context to access the preferences.
     * @param isSceneRemindEnabled true will remind, and false is not.
     */
    public static void setSceneRemindEnabled(Context context, boolean isSceneRemindEnabled) {
        SharedPreferences preferences = context.getSharedPreferences(
                SHOW_SCENE_REMIND_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_SCENE_REMIND_KEY, isSceneRemindEnabled);
        editor.commit();
    }

    /**
     * Each argument is one ASCII hex character. Byte.decode reads it as 0..15, and a non-hex
     * character throws NumberFormatException. The high nibble is shifted left four and the result
     * is cast to byte: "7f" gives 127, "ff" gives -1.
     */
    private static int hexPairToByte(byte highDigit, byte lowDigit) {
        byte high = Byte.decode("0x" + new String(new byte[]{highDigit}));
        byte low = Byte.decode("0x" + new String(new byte[]{lowDigit}));
        return (byte) ((high << 4) | low);
    }
}
