/*
 * An immutable Parcelable record of one service on a device. It writes device id, device name,
 * service id and type, and CREATOR reads them back in that order straight into the constructor.
 * Only the service id and type have getters.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service (for example the display, type 8) offered by a device known to the DMSDP service.
 */
public class DMSDPDeviceService implements Parcelable {
    /**
     * Rebuilds a device service written by writeToParcel.
     */
    public static final Creator<DMSDPDeviceService> CREATOR = new Creator<DMSDPDeviceService>() {
        @Override
        public DMSDPDeviceService createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read in the order
            // they were written and match the constructor's parameter order.
            return new DMSDPDeviceService(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public DMSDPDeviceService[] newArray(int size) {
            return new DMSDPDeviceService[size];
        }
    };

    private final String mDeviceId;

    private final String mDeviceName;

    private final String mServiceId;

    private final int mServiceType;

    /**
     * @param deviceId id of the device offering the service
     * @param deviceName name of that device
     * @param serviceId service id
     * @param serviceType service type
     */
    public DMSDPDeviceService(String deviceId, String deviceName, String serviceId, int serviceType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mServiceId = serviceId;
        mServiceType = serviceType;
    }

    /**
     * @return service id
     */
    public String getServiceId() {
        return mServiceId;
    }

    /**
     * @return service type
     */
    public int getServiceType() {
        return mServiceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeString(mServiceId);
        dest.writeInt(mServiceType);
    }
}
