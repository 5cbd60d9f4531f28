package com.belrovan.cube.bt.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.ListenerHelper;

/**
 * A unit of work that may span several write/response exchanges. The return values tell the caller
 * whether to wait for a cube response or move on to the next command.
 */
public abstract class CubeCommand {

    /**
     * Executes the next operation that should be sent to the cube
     * @param bleGatt BT GATT object that socket is connected to
     * @return <code>true</code> if an operation was started, and we're waiting for a response from
     * the cube.  <code>false</code> if no op was started, so caller should move on to next command
     */
    abstract public boolean executeNextOperation(BluetoothGatt bleGatt);

    /**
     * Handles any characteristic changes coming back from the cube
     * @param characteristic characteristic that changed
     * @param listenerHelper cube client callback handling characteristic change
     * @return returns <code>true</code> if this command is still waiting for additional data from
     * the cube; or <code>false</code> if the listener has finished processing data
     */
    abstract public boolean notifyCharacteristicChanged(BluetoothGattCharacteristic characteristic, ListenerHelper listenerHelper);

    /**
     * Informs the command that the cube has not received a callback for some time.
     */
     abstract public void notifyCallbackTimeout(CubeListener cubeListener);


}
