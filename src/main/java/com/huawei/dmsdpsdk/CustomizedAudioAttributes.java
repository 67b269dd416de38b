/*
 * A Parcelable holding a map of string attributes. writeToParcel writes the map as one entry, and
 * CREATOR reads it back into the new object's own map. getAttributes hands out that live map, so a
 * listener fills it in place before returning the object.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio customization the car answers for an audio stream, as string attributes.
 */
public class CustomizedAudioAttributes implements Parcelable {
    /**
     * Rebuilds attributes written by writeToParcel.
     */
    public static final Creator<CustomizedAudioAttributes> CREATOR = new Creator<CustomizedAudioAttributes>() {
        @Override
        public CustomizedAudioAttributes createFromParcel(Parcel in) {
            CustomizedAudioAttributes attributes = new CustomizedAudioAttributes();
            // The field is final, so readMap fills the existing map instead of replacing it.
            in.readMap(attributes.mAttributes, CustomizedAudioAttributes.class.getClassLoader());
            return attributes;
        }

        @Override
        public CustomizedAudioAttributes[] newArray(int size) {
            return new CustomizedAudioAttributes[size];
        }
    };

    private final Map<String, String> mAttributes = new HashMap<>();

    /**
     * @return attributes
     */
    public Map<String, String> getAttributes() {
        // The live map; changes made through it are what the next writeToParcel writes.
        return mAttributes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mAttributes);
    }
}
