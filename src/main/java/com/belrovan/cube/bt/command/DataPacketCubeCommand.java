package com.belrovan.cube.bt.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.CubeListener;
import com.belrovan.cube.bt.ListenerHelper;
import com.belrovan.cube.util.ByteUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Processes a series of commands sent and received by a cube, through data packets
 */
public class DataPacketCubeCommand extends CubeCommand {

    // ops to send - execute in order
    private final Queue<SendDataPacketOperation> _packetsToSend = new LinkedList<SendDataPacketOperation>();

    // last op sent to the cube; its response is matched against incoming packets
    private SendDataPacketOperation _lastExecutedOperation;

    // BT service and characteristic UUIDs used to send command
    private final UUID _serviceUUID;
    private final UUID _characteristicUUID;

    /**
     * Codes given here become ops that expect no response. They are queued before any op added
     * later through addDataPacket.
     */
    public DataPacketCubeCommand(UUID serviceUUID, UUID characteristicUUID, CubeCommandCode... commandCodes) {
        _serviceUUID = serviceUUID;
        _characteristicUUID = characteristicUUID;
        for (CubeCommandCode cmdCode: commandCodes) {
            _packetsToSend.add(new SendDataPacketOperation(cmdCode));
        }
    }

    /**
     * Can also be called from a response handler; the op then runs after everything already
     * queued.
     */
    protected final void addDataPacket(SendDataPacketOperation op) {
        _packetsToSend.add(op);
    }

    /**
     * Executes the next operation that should be sent to the cube
     * @param bleGatt BT GATT object that socket is connected to
     * @return <code>true</code> if the sent operation expects a response from the cube,
     * otherwise <code>false</code>
     */
    @Override
    public boolean executeNextOperation(BluetoothGatt bleGatt) {

        // Extract the next command to send to the cube
        _lastExecutedOperation = _packetsToSend.remove();
        // The removed op is kept so its reply can be matched by command. An empty queue makes
        // remove() throw NoSuchElementException, so callers stop once a notification returns
        // false.
        CubeDataPacket cubeCmd = _lastExecutedOperation.getDataPacket();
        byte[] packetBytes = cubeCmd.getPacketBytes();

        // ALWAYS send command to Cube over the bluetooth write characteristic
        BluetoothGattService mGattService = bleGatt.getService(_serviceUUID);

        if (mGattService == null) {
            Log.e("Cube-", _serviceUUID+" service not found!");
            // A missing service throws, while a missing characteristic only returns false.
            throw new RuntimeException("NULL BLE Gatt SERVICE");
        }

        BluetoothGattCharacteristic charac = mGattService.getCharacteristic(_characteristicUUID);

        if (charac == null){
            Log.e("Cube-",_characteristicUUID+" charateristic not found!");
            return false;
        }

        boolean setValOK = charac.setValue(packetBytes);
        if (!setValOK) {
            Log.e("Cube-", "could not SET value for chara for UUID:"+_characteristicUUID);

            // must be some bluetooth failure.  Return false, as no chara will change to serve as callback
            return false;
        }

        Log.d("Cube-", "write chara:" + _characteristicUUID + " to " + ByteUtils.toShortString(packetBytes));
        // A write that does not start gets no reply, so the command waits for none.
        boolean writeOK = bleGatt.writeCharacteristic(charac);
        if (!writeOK) {
            Log.e("Cube-", "could not start write op for chara UUID:"+_characteristicUUID);
            return false;
        }

        return _lastExecutedOperation.expectsResponsePacket();
    }

    /**
     * Handles a characteristic change - i.e., response from cube
     * @param characteristic Characteristic that changed (i.e., response from cube)
     * @param cubeListener cube client callback to receive event
     * @return <code>true</code> if more data is expected from the cube, or <code>false</code> if
     * the last response was processed
     */
    @Override
    public boolean notifyCharacteristicChanged(BluetoothGattCharacteristic characteristic, ListenerHelper cubeListener) {
        // Any exception, for example while parsing the received bytes, ends the command by
        // returning false.
        try {
            // build cube packet
            CubeDataPacket cubePacket = new CubeDataPacket(characteristic.getValue());

            // error packet
            if (cubePacket.hasError()) {
                Log.d("Cube-",
                        "cube packet err - stopping processing.  Error number " + cubePacket.getResponseError());

                // Error or mismatched responses end the command; ops still queued are never sent.
                return false;
            } else if (cubePacket.getCommand() != _lastExecutedOperation.getDataPacket().getCommand()) {
                // Response command does not match what we asked for
                Log.d("Cube-", "Expected command " + _lastExecutedOperation.getDataPacket().getCommand()
                        + " but got response for command " + cubePacket.getCommand());
                return false;
            }

            // The handler runs before the emptiness check, so ops it queues keep the command
            // going.
            _lastExecutedOperation.handleResponsePacket(cubePacket, cubeListener);

            // more data possibly waiting to be sent and received from cube
            return !_packetsToSend.isEmpty();

        } catch (Exception e) {
            Log.d("Cube-", "Error processing packet", e);
            // no more ops possible to do
            return false;
        }
    }

    /**
     * Timeouts are ignored by packet commands.
     */
    @Override
    public void notifyCallbackTimeout(CubeListener cubeListener) {

    }

}
