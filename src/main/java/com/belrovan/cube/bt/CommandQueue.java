package com.belrovan.cube.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrovan.cube.bt.command.CubeCommand;
import com.belrovan.cube.bt.command.CubeCommandCode;
import com.belrovan.cube.color.LAB;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Runs cube commands one at a time. The head command writes its packets on the RX characteristic;
 * each reply on TX to the packet it waits for goes back to it until it is done, and a command that
 * gets no reply in time is told so and dropped. Replies nobody waits for (a colour from the cube's
 * own button, temperatures, brightness) and battery levels go to the listener. All work runs on
 * the main looper, one GATT operation at a time.
 */
final class CommandQueue {
    /**
     * No write callback reaches the queue, so operations are spaced by this gap.
     */
    private static final long OPERATION_GAP_MS = 100;
    private static final long REPLY_TIMEOUT_MS = 5000;

    private final ListenerHelper _listenerHelper;
    private final BluetoothGatt _gatt;
    private final UUID _txCharUUID;
    private final BluetoothGattCharacteristic _rxChar;
    private final Queue<CubeCommand> _commands = new LinkedList<CubeCommand>();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * The command waiting for a reply, and the opcode of the packet it waits on (-1 when it waits
     * for a characteristic read instead).
     */
    private CubeCommand _current;
    private int _awaitedCode = -1;
    private boolean _scheduled;

    private final Runnable _next = new Runnable() {
        @Override
        public void run() {
            _scheduled = false;
            if (_current == null)
                startCommand(_commands.poll());
        }
    };

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            CubeCommand command = _current;
            Log.e("Cube-", "no reply in time for " + command);
            _current = null;
            command.notifyCallbackTimeout(_listenerHelper);
            schedule();
        }
    };

    CommandQueue(ListenerHelper listenerHelper, BluetoothGatt gatt, UUID rxCharUUID, UUID txCharUUID) {
        _listenerHelper = listenerHelper;
        _gatt = gatt;
        _txCharUUID = txCharUUID;
        BluetoothGattCharacteristic rx = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (rx == null)
                rx = service.getCharacteristic(rxCharUUID);
        }
        _rxChar = rx;
    }

    void addCommand(final CubeCommand command) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _commands.add(command);
                if (_current == null && !_scheduled)
                    _next.run();
            }
        });
    }

    /**
     * Called from the GATT thread with a notification or a completed read.
     */
    void notifyCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // the characteristic is reused for the next notification: hand on a copy
        final BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(
                characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        byte[] value = characteristic.getValue();
        copy.setValue(value == null ? new byte[0] : value.clone());
        _handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(copy);
            }
        });
    }

    private void startCommand(CubeCommand command) {
        if (command == null)
            return;
        byte[] before = _rxChar != null ? _rxChar.getValue() : null;
        boolean waits;
        try {
            waits = command.executeNextOperation(_gatt);
        } catch (RuntimeException e) {
            Log.e("Cube-", "command failed: " + command, e);
            // told like a command that gets no reply (the setup's serial read fails the connect)
            command.notifyCallbackTimeout(_listenerHelper);
            waits = false;
        }
        if (waits) {
            byte[] written = _rxChar != null ? _rxChar.getValue() : null;
            _awaitedCode = written != null && written != before && written.length > 2 ? written[2] & 0xFF : -1;
            _current = command;
            _handler.postDelayed(_timeout, REPLY_TIMEOUT_MS);
        } else {
            _current = null;
            schedule();
        }
    }

    private void schedule() {
        if (!_scheduled) {
            _scheduled = true;
            _handler.postDelayed(_next, OPERATION_GAP_MS);
        }
    }

    private void dispatch(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(Cube.BATTERY_LEVEL_CHAR_UUID)) {
            Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (level != null)
                _listenerHelper.onFetchBatteryLevel(level);
            return;
        }
        if (uuid.equals(_txCharUUID)) {
            CubeDataPacket packet;
            try {
                packet = new CubeDataPacket(characteristic.getValue());
            } catch (RuntimeException e) {
                Log.e("Cube-", "unreadable packet", e);
                return;
            }
            if (_current == null || packet.getCommand() == null
                    || packet.getCommand().getCommandCode() != _awaitedCode) {
                dispatchUnsolicited(packet);
                return;
            }
        } else if (_current == null || _awaitedCode != -1) {
            Log.d("Cube-", "unexpected read of " + uuid);
            return;
        }
        _handler.removeCallbacks(_timeout);
        CubeCommand command = _current;
        boolean more;
        try {
            more = command.notifyCharacteristicChanged(characteristic, _listenerHelper);
        } catch (RuntimeException e) {
            Log.e("Cube-", "reply failed: " + command, e);
            more = false;
        }
        _current = null;
        if (more) {
            _scheduled = true;
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _scheduled = false;
                    startCommand(command);
                }
            }, OPERATION_GAP_MS);
        } else {
            schedule();
        }
    }

    private void dispatchUnsolicited(CubeDataPacket packet) {
        CubeCommandCode code = packet.getCommand();
        if (code == CubeCommandCode.CMD_GET_DATA_COLOUR) {
            if (!packet.hasError())
                _listenerHelper.onFetchLiveColor(new LAB(packet.getLData(), packet.getAData(), packet.getBData()));
            _listenerHelper.onEndScanRequest();
        } else if (packet.hasError()) {
            Log.e("Cube-", "error reply for " + code);
        } else if (code == CubeCommandCode.CMD_GET_DATA_TEMPERATURE) {
            _listenerHelper.onFetchTemperature(packet.getTemperature());
        } else if (code == CubeCommandCode.CMD_GET_CALIBRATION_TEMPERATURE) {
            _listenerHelper.onFetchCalibrationTemperature(packet.getCalibrationTemperature());
        } else if (code == CubeCommandCode.CMD_GET_DATA_BRIGHTNESS) {
            _listenerHelper.onFetchBrightness(packet.getLightIntensity());
        } else {
            Log.d("Cube-", "reply nobody waits for: " + code);
        }
    }
}
