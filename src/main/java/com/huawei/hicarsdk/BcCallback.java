/*
 * Callback that reports Bluetooth device state changes as one of the integer codes below.
 */
package com.huawei.hicarsdk;

import android.bluetooth.BluetoothDevice;

interface BcCallback {

    int STATE_SUCCESS = 0;

    int STATE_FAILURE = 1;

    int STATE_CONNECTED = 2;

    int STATE_DISCONNECTED = 3;

    int STATE_CLOSURE = -1;

    void onDeviceStateChange(BluetoothDevice device, int state);
}
