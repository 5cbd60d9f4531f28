package com.belrovan.cube.bt.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.ListenerHelper;

/**
 * Reads the battery level characteristic instead of writing a packet. executeNextOperation returns
 * false even when the read starts, so the caller does not wait. Notifications always return false.
 */
public final class ReadBatteryCubeCommand extends CubeCommand {

    @Override
    public boolean executeNextOperation(BluetoothGatt bleGatt) {
        // read the battery level from the cube's battery service
        BluetoothGattService mGattService = bleGatt.getService(Cube.BATTERY_SERVICE_UUID);

        if (mGattService == null) {
            Log.e("Cube-",
                    Cube.BATTERY_SERVICE_UUID +" service not found!");
            // A missing battery service throws rather than returning false.
            throw new RuntimeException("NULL BLE Gatt SERVICE");
        }

        BluetoothGattCharacteristic charac =
                mGattService.getCharacteristic(Cube.BATTERY_LEVEL_CHAR_UUID);

        Log.d("Cube-", "read chara:"+charac);

        boolean readOK = bleGatt.readCharacteristic(charac);
        if (!readOK) {
            Log.e("Cube-", "could not start read op for chara UUID:"
                    +Cube.BATTERY_LEVEL_CHAR_UUID);

            // must be some bluetooth failure.  Return false, as no chara will change to serve as callback
            return false;
        }

        // we executed successfully, but no data response was expected.
        // in this case, we return false
        return false;
    }

    @Override
    public boolean notifyCharacteristicChanged(BluetoothGattCharacteristic blc, ListenerHelper cubeListenerWrapper) {
        return false;
    }

    @Override
    public void notifyCallbackTimeout(CubeListener cubeListener) {

    }
}
