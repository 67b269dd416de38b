/*
 * Runs a singleton BLE GATT server exposing one primary service with two read-only characteristics
 * filled with the model id and Bluetooth MAC given to init. init checks for BLE support, closes
 * any earlier server, opens a new one and adds the service, closing it again if adding fails;
 * release closes it. Read requests from any connected device are answered by the callback from the
 * characteristic's stored value, honouring the requested offset so long values can be read in
 * pieces. init and release are synchronized on the instance.
 */
package com.huawei.hicarsdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hicarsdk.hiview.HwLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * BLE GATT server of the car, open while pairing is advertised: a pairing phone reads the car's
 * model id and Bluetooth MAC from it.
 */
public class BluetoothLeServer {
    /**
     * The car's GATT service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("F0DED1B7-21C3-4767-B932-1AE4AABB37C5");

    /**
     * Read-only characteristic holding the model id.
     */
    public static final UUID MODEL_ID_UUID = UUID.fromString("61D5427B-8DB9-4E6B-BAA0-F25E0A3C0128");

    /**
     * Read-only characteristic holding the Bluetooth MAC.
     */
    public static final UUID BR_MAC_UUID = UUID.fromString("C564D9A6-F8B7-4868-8015-EBD98BE62CCC");

    private static final String TAG = "BluetoothLeServer";

    private static BluetoothLeServer mInstance;

    /**
     * Null while no server is open; written only by init and release under the instance lock.
     */
    private BluetoothGattServer mGattServer;

    private final BluetoothGattServerCallback mCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The callback runs outside the lock, so the field is read once into a local that a
            // concurrent release cannot set to null between the check and sendResponse.
            BluetoothGattServer server = mGattServer;
            if (server == null) {
                return;
            }
            // For a 17-byte value, offset 0 returns all 17 bytes, offset 17 returns an empty array
            // with success, and offset 18 is answered GATT_INVALID_OFFSET.
            if (offset > value.length) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    Arrays.copyOfRange(value, offset, value.length));
        }
    };

    private BluetoothLeServer() {
    }

    /**
     * Returns the single instance.
     *
     * @return the instance
     */
    public static synchronized BluetoothLeServer getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothLeServer();
        }
        return mInstance;
    }

    /**
     * Opens the GATT server with the car's MAC and model id, replacing an open one.
     *
     * @param context context
     * @param brMac   the car's Bluetooth MAC
     * @param modelId the car's model id
     * @return whether the server is open; false where the head unit has no BLE
     */
    public synchronized boolean init(Context context, String brMac, String modelId) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HwLog.error(TAG, "BLE is not supported");
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            HwLog.error(TAG, "no bluetooth manager");
            return false;
        }
        // Closes an earlier server first, so calling init twice replaces the old service instead
        // of leaving a second server open.
        release();
        mGattServer = manager.openGattServer(context, mCallback);
        if (mGattServer == null) {
            HwLog.error(TAG, "open gatt server fail");
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(readOnly(MODEL_ID_UUID, modelId));
        service.addCharacteristic(readOnly(BR_MAC_UUID, brMac));
        if (!mGattServer.addService(service)) {
            HwLog.error(TAG, "add gatt service fail");
            // The freshly opened server is closed so mGattServer is null again after a failed
            // init.
            release();
            return false;
        }
        HwLog.info(TAG, "gatt server open");
        return true;
    }

    /**
     * Closes the GATT server.
     *
     * @return true when an open server was closed
     */
    public synchronized boolean release() {
        if (mGattServer == null) {
            return false;
        }
        mGattServer.close();
        mGattServer = null;
        HwLog.info(TAG, "gatt server closed");
        return true;
    }

    private static BluetoothGattCharacteristic readOnly(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // Values are served as their UTF-8 bytes; brMac and modelId must be non-null, since
        // getBytes is called on them.
        characteristic.setValue(value.getBytes(StandardCharsets.UTF_8));
        return characteristic;
    }
}
