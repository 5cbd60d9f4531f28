// Stands in for the Cube, the Bluetooth LE colour-measuring device: it plays the peripheral over
// Robolectric's Bluetooth LE shadows (advertising, GATT services, the command protocol of bt/).
package com.belrovan.cube.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeConnector;
import com.belrovan.cube.bt.command.CubeCommandCode;
import com.belrovan.cube.color.LAB;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One Cube near the phone. While on and not connected it advertises as "Cube" to every LE scan;
 * it accepts a GATT connection, offers the UART, battery and device-information services, and
 * answers each packet written on RX with a notification on TX built from what it is set to. It
 * powers off when no packet arrives for its idle timer, and its button takes a sample: sent as a
 * colour when connected, stored otherwise. Everything runs on the main looper.
 */
public final class CubeDevice {
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final long ADVERTISE_MS = 500;
    // flags, then the complete local name
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 5, 0x09, 'C', 'u', 'b', 'e'};
    private static final int FIRST_CALIBRATION_ADDRESS = 0x4E;
    private static final int NOT_RECOGNISED = 0xF9;
    private static final int INDEX_OUT_OF_RANGE = 0xFC;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter _adapter;
    private final BluetoothDevice _device;
    private final String _serial;

    private BluetoothGatt _gatt;
    private BluetoothGattCallback _app;
    private BluetoothGattCharacteristic _tx;
    private BluetoothGattCharacteristic _battery;
    private final Set<BluetoothGattCharacteristic> _notifying = new HashSet<>();
    private boolean _on = true;
    private boolean _connected;
    private boolean _silent;

    private LAB _lab = new LAB(50f, 0f, 0f);
    private float _ambientTemp = 21f;
    private float _calibrationTemp = 21f;
    private int _batteryLevel = 100;
    private int _idleSeconds = Cube.DEFAULT_IDLE_TIMER;
    private int _version = 1;
    private int _pings;
    private final int[][] _rawCounts = new int[3][4];
    private final Map<Integer, Float> _calibration = new HashMap<>();
    private final List<LAB> _stored = new ArrayList<>();

    /**
     * Places a switched-on Cube with this Bluetooth address and serial number near the phone.
     */
    public CubeDevice(Context context, String address, String serial) {
        _adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        _device = _adapter.getRemoteDevice(address);
        shadowOf(_device).setName(CubeConnector.CUBE_BT_NAME);
        shadowOf(_device).setGattConnectionInterceptor(this::accept);
        _serial = serial;
        wake();
    }

    public void pointAt(LAB lab) { _lab = lab; }

    public void setTemperatures(float ambient, float calibration) {
        _ambientTemp = ambient;
        _calibrationTemp = calibration;
    }

    /**
     * Counts (C, R, G, B) read under the red (0), green (1) or blue (2) LED.
     */
    public void setRawCounts(int led, int c, int r, int g, int b) { _rawCounts[led] = new int[]{c, r, g, b}; }

    public void setVersion(int version) { _version = version; }

    /**
     * A silent Cube stays connected but answers no packet and no read.
     */
    public void setSilent(boolean silent) { _silent = silent; }

    public void setBatteryLevel(int level) {
        _batteryLevel = level;
        if (_battery != null) {
            _battery.setValue(new byte[]{(byte) level});
            notify(_battery, new byte[]{(byte) level});
        }
    }

    public void pressButton() {
        if (_connected) {
            notify(_tx, reply(CubeCommandCode.CMD_GET_DATA_COLOUR.getCommandCode(), 0, lab(ByteBuffer.allocate(12), _lab)));
        } else {
            _stored.add(_lab);
        }
        wake();
    }

    public boolean isOn() { return _on; }

    public boolean isConnected() { return _connected; }

    public int idleTimer() { return _idleSeconds; }

    public int pings() { return _pings; }

    public int storedSamples() { return _stored.size(); }

    /**
     * The calibration value written at this memory address, or null.
     */
    public Float calibration(int address) { return _calibration.get(address); }

    private final Runnable _advertise = new Runnable() {
        @Override
        public void run() {
            if (!_on)
                return;
            if (_connected && shadowOf(_gatt).isClosed())
                lost();
            if (!_connected) {
                // Every advertisement reports the same signal strength of -50 dBm, where a real
                // radio's reading varies with distance.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(_adapter).getLeScanCallbacks()))
                    callback.onLeScan(_device, -50, ADVERTISEMENT);
            }
            _handler.postDelayed(this, ADVERTISE_MS);
        }
    };

    private final Runnable _powerOff = new Runnable() {
        @Override
        public void run() {
            _on = false;
            if (_connected)
                shadowOf(_gatt).notifyDisconnection(_device.getAddress());
        }
    };

    private void wake() {
        _on = true;
        _handler.removeCallbacks(_advertise);
        _handler.post(_advertise);
        _handler.removeCallbacks(_powerOff);
        _handler.postDelayed(_powerOff, _idleSeconds * 1000L);
    }

    private void lost() {
        _connected = false;
        _notifying.clear();
    }

    /**
     * Called by the phone's connectGatt: builds the services, puts itself between the phone's
     * stack and the app's callback, and completes the connection.
     */
    private void accept(final BluetoothGatt gatt) {
        if (!_on)
            return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        _gatt = gatt;
        _app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService uart = new BluetoothGattService(CubeConnector.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(uart, CubeConnector.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        _tx = characteristic(uart, CubeConnector.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService battery = new BluetoothGattService(Cube.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        _battery = characteristic(battery, Cube.BATTERY_LEVEL_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        _battery.setValue(new byte[]{(byte) _batteryLevel});
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ).setValue(_serial);
        for (BluetoothGattService service : Arrays.asList(uart, battery, info))
            shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(_tx);
        shadow.allowCharacteristicNotification(_battery);
        _handler.post(gatt::connect);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Sends a notification if the app enabled it, the way the phone's stack hands it on: later,
     * with the value set on the characteristic.
     */
    private void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (!_connected || !_notifying.contains(characteristic))
            return;
        final BluetoothGatt gatt = _gatt;
        _handler.post(() -> {
            characteristic.setValue(value);
            _app.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    private static byte[] reply(int opcode, int status, ByteBuffer payload) {
        int length = status == 0 ? payload.position() : 0;
        byte[] packet = new byte[4 + length];
        packet[0] = 0x7E;
        packet[1] = (byte) (0x20 | length);
        packet[2] = (byte) opcode;
        packet[3] = (byte) status;
        System.arraycopy(payload.array(), 0, packet, 4, length);
        return packet;
    }

    private static ByteBuffer lab(ByteBuffer out, LAB lab) {
        return out.putFloat(lab.l).putFloat(lab.a).putFloat(lab.b);
    }

    /**
     * Answers one request packet [0x7E][payload size][opcode][0][payload].
     */
    private void receive(byte[] packet) {
        wake();
        if (_silent || packet == null || packet.length < 4 || packet[0] != 0x7E)
            return;
        ByteBuffer in = ByteBuffer.wrap(Arrays.copyOfRange(packet, 4, Math.max(packet.length, 5)));
        ByteBuffer out = ByteBuffer.allocate(16);
        int status = 0;
        int opcode = packet[2] & 0xFF;
        CubeCommandCode code = CubeCommandCode.getFromCommandCode(opcode);
        if (code == null) {
            notify(_tx, reply(opcode, NOT_RECOGNISED, out));
            return;
        }
        switch (code) {
            case CMD_PING:
                _pings++;
                break;
            case CMD_GET_DATA_COLOUR:
                lab(out, _lab);
                break;
            case CMD_GET_DATA_TEMPERATURE:
                out.putFloat(_ambientTemp);
                break;
            case CMD_GET_CALIBRATION_TEMPERATURE:
                out.put(in.get(0)).putFloat(_calibrationTemp);
                break;
            case CMD_GET_DATA_RED:
            case CMD_GET_DATA_GREEN:
            case CMD_GET_DATA_BLUE:
                for (int count : _rawCounts[opcode - CubeCommandCode.CMD_GET_DATA_RED.getCommandCode()])
                    out.putShort((short) count);
                break;
            case CMD_SET_CALIBRATION:
                _calibration.put(in.get(0) & 0xFF, in.getFloat(1));
                // the calibration temperature is kept with the first calibration value
                if ((in.get(0) & 0xFF) == FIRST_CALIBRATION_ADDRESS)
                    _calibrationTemp = _ambientTemp;
                out.put(in.array(), 0, 5);
                break;
            case CMD_SET_IDLE_TIMER:
                _idleSeconds = in.getChar(0);
                wake();
                // fall through: the reply carries the timer now set
            case CMD_GET_IDLE_TIMER:
                out.putChar((char) _idleSeconds);
                break;
            case CMD_GET_VERSION_INFO:
                out.putShort((short) _version);
                break;
            case CMD_GET_NUMBER_STORED_SAMPLES:
                out.put((byte) _stored.size());
                break;
            case CMD_GET_STORED_SAMPLE_N:
                int index = in.get(0);
                if (index < 0 || index >= _stored.size())
                    status = INDEX_OUT_OF_RANGE;
                else
                    lab(out.put((byte) index), _stored.get(index));
                break;
            case CMD_CLEAR_ALL_STORED_SAMPLES:
                _stored.clear();
                break;
            default:
                status = NOT_RECOGNISED;
        }
        notify(_tx, reply(opcode, status, out));
    }

    /**
     * The app's callback as the Cube's side of the link sees it: every event passes through here
     * and reaches the app later, as from the phone's Bluetooth thread.
     */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _connected = true;
                wake();
            } else {
                lost();
            }
            _handler.post(() -> _app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            _handler.post(() -> _app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                _notifying.add(descriptor.getCharacteristic());
            else
                _notifying.remove(descriptor.getCharacteristic());
            _handler.post(() -> _app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (_silent)
                return;
            final byte[] value = characteristic.getValue();
            _handler.post(() -> _app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] packet = characteristic.getValue();
            _handler.post(() -> _app.onCharacteristicWrite(gatt, characteristic, status));
            if (characteristic.getUuid().equals(CubeConnector.RX_CHAR_UUID))
                receive(packet);
        }
    }
}
