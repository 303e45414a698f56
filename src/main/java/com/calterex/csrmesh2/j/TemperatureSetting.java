package com.calterex.csrmesh2.j;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Base class for temperature state or settings
 */
public class TemperatureSetting implements Parcelable {

    private TemperatureType type;
    private int value;

    /**
     * All of the known types of temperature setting
     */
    public enum TemperatureType {
        NO_TYPE,
        INTERNAL_AIR_TEMPERATURE,
        EXTERNAL_AIR_TEMPERATURE,
        DESIRED_AIR_TEMPERATURE,
    }

    /**
     * All known types have sizes
     */
    static HashMap<TemperatureType, Byte> byteSizes = new HashMap<TemperatureType, Byte>();

    static {
        // Every type passed to setValue or getByteSize needs an entry here. NO_TYPE has none, so
        // unboxing its missing size throws NullPointerException. Sizes must stay 1 to 3, because a
        // shift by 32 wraps to no shift.
        byteSizes.put(TemperatureType.INTERNAL_AIR_TEMPERATURE, (byte) 2);
        byteSizes.put(TemperatureType.EXTERNAL_AIR_TEMPERATURE, (byte) 2);
        byteSizes.put(TemperatureType.DESIRED_AIR_TEMPERATURE, (byte) 2);
    }

    /**
     * Create a temperature setting event from received parcel
     * @param source Source parcel data incoming
     */
    public TemperatureSetting(Parcel source) {
        super();
        // Reads must mirror writeToParcel order: ordinal, then value. Reordering the enum changes
        // ordinals and misreads existing parcels. The value read here bypasses setValue's range
        // check.
        type = TemperatureType.values()[source.readInt()];
        value = source.readInt();
    }

    /**
     * Create a temperature setting. Use for the defined sub-types, not this base class
     * @param type Type represented by this object
     */
    public TemperatureSetting(TemperatureType type) {
        this.type = type;
    }

    /**
     * Get the size (in bytes) of this class
     * @return Size of this object
     */
    public byte getByteSize() {
        return byteSizes.get(type);
    }

    /**
     * Get the type of data represented by this object
     * @return Type of information
     */
    public TemperatureType getType() {
        return type;
    }

    /**
     * Gets the value associated with setting
     * @return Integer value
     */
    public int getValue() {
        return value;
    }

    /**
     * Set the value of a setting
     * @param value Int value (must fit byteSize, or will throw IllegalArgumentException)
     */
    public void setValue(int value) {

        // Check the value fits the type
        byte byteSize = byteSizes.get(type);
        // For 2 bytes the mask is 0xFFFF0000, so only 0 to 65535 pass. Any negative int has high
        // bits set and is rejected.
        int mask = 0xFFFFFFFF << (8 * byteSize);

        if((value & mask) != 0) {
            throw new IllegalArgumentException("Value is out of range for type. " +
                    type.toString() + " is " + byteSize + " bytes.");
        }

        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type.ordinal());
        parcel.writeInt(value);
    }

    // Parcelable
    public static final Creator<TemperatureSetting> CREATOR =
            new Creator<TemperatureSetting>() {
                @Override
                public TemperatureSetting createFromParcel(Parcel source) {
                    // Always builds the base class, so a parcelled DesiredAirTemperature comes
                    // back as a TemperatureSetting carrying the same type.
                    return new TemperatureSetting(source);
                }

                @Override
                public TemperatureSetting[] newArray(int size) {
                    return new TemperatureSetting[size];
                }
            };
}
