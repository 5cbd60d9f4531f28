package com.belrovan.cube.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrovan.cube.bt.command.CalibrateCubeCommand;
import com.belrovan.cube.bt.command.CubeCommand;
import com.belrovan.cube.bt.command.CubeCommandCode;
import com.belrovan.cube.bt.command.DataPacketCubeCommand;
import com.belrovan.cube.bt.command.IdleTimerFetchCubeCommand;
import com.belrovan.cube.bt.command.IdleTimerSetCubeCommand;
import com.belrovan.cube.bt.command.ReadBatteryCubeCommand;
import com.belrovan.cube.bt.command.ReadStoredSamplesCubeCommand;
import com.belrovan.cube.bt.command.ReadVersionCommand;
import com.belrovan.cube.util.ByteUtils;

import java.util.UUID;

/**
 * Communication with the Cube device, only does raw messages.
 */
public final class Cube {
    /**
     * Compared with the absolute ambient/calibration difference using a strict greater-than. For
     * example, ambient 25.0 and calibration 22.5 differ by 2.5, so calibration is required; a
     * difference of exactly 2 is not.
     */
    private static final int CALIBRATION_TEMPERATURE_THRESHOLD = 2;
    public static final int CALIBRATION_VALUES_START_ADDRESS = 0x4E;
    public static final int DEFAULT_IDLE_TIMER = 300;

    /**
     * Battery Service and Battery Level are standard 16-bit Bluetooth SIG UUIDs written in full
     * base-UUID form. Their notifications are enabled during connection setup.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Of the Device Information characteristics listed here, only the serial number is read by
     * this class.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID MANUFACTURER_NAME_CHAR_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private static final UUID MODEL_NAME_CHAR_UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private static final UUID SERIAL_NUMBER_CHAR_UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID HARDWARE_REVISION_CHAR_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID FIRMWARE_REVISION_CHAR_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    // client characteristic configuration descriptor
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    private String _bluetoothAddress;
    /**
     * Stays null until the serial number read completes during setup.
     */
    private String _serialNumber;

    // service UART
    private UUID _deviceServiceUUID;
    // characteristic RX
    private UUID _deviceRXCharacteristicUUID;
    // characteristic TX
    private UUID _deviceTXCharacteristicUUID;

    /**
     * Stays null until the GATT connection reports connected, so disconnect() does nothing before
     * then.
     */
    private BluetoothGatt _gatt;

    /**
     * Non-null only while the connection is being set up. It is cleared on success or on a
     * disconnect during setup, and that null check is how a disconnect is told apart from a setup
     * failure.
     */
    private CubeConnectorListener _connectionListener;
    /**
     * Created only after the TX and battery notification descriptors have been written. Every
     * fetch/send method requires it, so none may be called before onConnectedToCube.
     */
    private CommandQueue _queue;

    /**
     * While true, fetchLiveColor queues nothing. This class never sets it back to false.
     */
    public boolean isScanRequestActive = false;

    /**
     * Anything below -5000 is read as "not yet fetched" by isCalibrationRequired, so both fields
     * must start below that bound.
     */
    public float ambientTemp = -10000; // doesn't make sense to go below -5000
    public float calibrationTemp = -10000;


    /**
     * Listener calls go through a helper bound to the main looper.
     */
    private final ListenerHelper _listenerHelper = new ListenerHelper(new Handler(Looper.getMainLooper()));


    /**
     * Creates a cube for the given Bluetooth address.
     * @param addr Cube address
     */
    public Cube(String addr) {
        this._bluetoothAddress = addr;
    }

    /**
     * Only requests the disconnect. The GATT is closed later, in onConnectionStateChange, when
     * STATE_DISCONNECTED arrives.
     */
    public void disconnect() {
        if (this._gatt != null) {
            Log.d("Cube-", "Requested disconnect from GATT");
            this._gatt.disconnect();
        }
    }

    public void fetchStoredColors() {
        _queue.addCommand(new ReadStoredSamplesCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID));
    }

    public void fetchLiveColor() {
        // Collapses repeated one-shot colour requests into a single queued command until the flag
        // is cleared.
        if (!isScanRequestActive) {
            isScanRequestActive = true;
            _queue.addCommand(new DataPacketCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, CubeCommandCode.CMD_GET_DATA_COLOUR));
        } else {
            // a one-time scan (unlike turning on color stream) has been already requested and nothing since, so ignore
            Log.i("Cube-" + getClass().getSimpleName(), "Scan ignored");
        }
    }

    public void calibrateDevice() {
        _queue.addCommand(new CalibrateCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID));
    }

    public void fetchTemperature() {
        _queue.addCommand(new DataPacketCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, CubeCommandCode.CMD_GET_DATA_TEMPERATURE));
    }

    public void fetchCalibrationTemperature() {
        _queue.addCommand(new DataPacketCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, CubeCommandCode.CMD_GET_CALIBRATION_TEMPERATURE));
    }

    public void fetchBrightness() {
        _queue.addCommand(new DataPacketCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, CubeCommandCode.CMD_GET_DATA_BRIGHTNESS));
    }

    /**
     *
     * @return whether the last known difference between ambient temperature and the temperature
     * at which the device was last calibrated exceeds the threshold. Not necessarily a realtime value, but the latest refresh done from the device.
     * False if the temperatures haven't been retrieved from the device (still -10000 ie below -5000).
     */
    public final boolean isCalibrationRequired() {
        // Either value still at its sentinel means the comparison would be meaningless.
        if (ambientTemp < -5000 || calibrationTemp < -5000) {
            // temperatures not fetched yet from the device
            return false;
        } else {
            Log.i("Cube-" + getClass().getSimpleName(), "Temperature: ambient=" + ambientTemp + ", calibration=" + calibrationTemp);
            return Math.abs(ambientTemp - calibrationTemp) > CALIBRATION_TEMPERATURE_THRESHOLD;
        }
    }

    public void fetchIdleTimerValue() {
        _queue.addCommand(new IdleTimerFetchCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID));
    }

    /**
     * The value is passed through unchanged, in seconds, with no range check here.
     */
    public void sendIdleTimerValue(int timerSeconds) {
        _queue.addCommand(new IdleTimerSetCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, timerSeconds));
    }

    public void sendPing() {
        _queue.addCommand(new DataPacketCubeCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID, CubeCommandCode.CMD_PING));
    }

    public void fetchBatteryLevel() {
        _queue.addCommand(new ReadBatteryCubeCommand());
    }

    public void fetchVersion() {
        _queue.addCommand(new ReadVersionCommand(_deviceServiceUUID, _deviceRXCharacteristicUUID));
    }

    /**
     * Final setup step. It reads the serial number and then reports the cube as connected.
     */
    private class ReadSerialFinishSetupCubeCommand extends CubeCommand {
        @Override
        public boolean executeNextOperation(BluetoothGatt gatt) {
            BluetoothGattService dis = gatt.getService(DEVICE_INFORMATION_SERVICE_UUID);
            if (dis == null) {
                Log.e("Cube-", DEVICE_INFORMATION_SERVICE_UUID + " service not found!");
                // A missing Device Information service aborts setup with an unchecked exception.
                throw new RuntimeException("NULL BLE Gatt SERVICE");
            }

            BluetoothGattCharacteristic sn = dis.getCharacteristic(SERIAL_NUMBER_CHAR_UUID);
            Log.d("Cube-", "read chara:" + sn);
            // A read that cannot be started is only logged; the command still returns true.
            if (!gatt.readCharacteristic(sn)) {
                Log.e("Cube-", "could not start read op for chara UUID:" + SERIAL_NUMBER_CHAR_UUID);
            }
            return true;
        }

        @Override
        public boolean notifyCharacteristicChanged(BluetoothGattCharacteristic chara, ListenerHelper listener) {
            // Decodes the whole characteristic value as a string, starting at offset 0.
            Cube.this._serialNumber = chara.getStringValue(0);
            Log.d("Cube-", "Received serial number " + Cube.this._serialNumber);
            // notify a cube is ready to use
            // we're completely finished all setup, ready to use
            _connectionListener.onConnectedToCube(Cube.this);
            Cube.this._connectionListener = null;
            return false;
        }

        @Override
        public void notifyCallbackTimeout(CubeListener listener) {
            // to tidy up
            Cube.this._gatt.close();
            Cube.this._connectionListener.onFailedToConnectToCubeWithError(new Exception(""));
        }
    }

    /**
     * Setup order: connect, discover services, enable TX and then battery notifications, then (once
     * the battery descriptor write succeeds) create the queue and read the serial number.
     */
    private class GattCallback extends BluetoothGattCallback {
        // stores this descriptor so we know when receive callback that set is complete
        private BluetoothGattDescriptor _txDescriptor;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                Log.d("Cube-", "Connected to GATT server, Attempting to start service discovery");
                // Stored here so disconnect() and the setup timeout can reach the connection.
                Cube.this._gatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A pending connection listener means setup never finished, so this is reported as
                // a failed connect.
                if (_connectionListener!=null) {
                    // we are currently doing the initial setup or device
                    gatt.close();
                    Cube.this._connectionListener.onFailedToConnectToCubeWithError(
                            new Exception("Disconnected from GATT server when we are trying to connect to cube"));
                    Cube.this._connectionListener = null;
                } else {
                    Log.i("Cube-", "Disconnected from GATT server.");
                    gatt.close();

                    _listenerHelper.onDisconnect(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // TX is enabled first, the battery once its descriptor write completes. Any
                    // missing service, characteristic or descriptor in either step becomes a
                    // connection failure.
                    enableTXNotification(gatt);
                } catch (Exception e) {
                    gatt.close();
                    Cube.this._connectionListener.onFailedToConnectToCubeWithError(e);
                }
            } else {
                gatt.close();
                Cube.this._connectionListener.onFailedToConnectToCubeWithError(
                        new Exception("onServicesDiscovered received status:" + status));
            }
        }

        private void enableTXNotification(BluetoothGatt gatt) throws Exception {
            BluetoothGattService uartService = gatt.getService(_deviceServiceUUID);
            if (uartService == null) {
                throw new Exception("Could not find device UART service with id " + _deviceServiceUUID);
            }
            BluetoothGattCharacteristic txChar = uartService.getCharacteristic(_deviceTXCharacteristicUUID);
            if (txChar == null) {
                throw new Exception("Tx Characteristic missing with id " + _deviceTXCharacteristicUUID);
            }

            // set notification, locally in the app first
            gatt.setCharacteristicNotification(txChar, true);
            // now push and write this to the device
            _txDescriptor = txChar.getDescriptor(CCCD);
            if (_txDescriptor == null) {
                throw new Exception("Missing Tx descriptor with id " + CCCD);
            }
            _txDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // this will eventually trigger onDescriptorWrite()
            gatt.writeDescriptor(_txDescriptor);
            Log.d("Cube-", "BLE UART enabled (aka notifications enabled)");
        }

        private void enableBattNotification(BluetoothGatt gatt) throws Exception {
            BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            if (batteryService == null) {
                throw new Exception("Cannot set Battery Level Notifications, Batt GATT Service missing with ID "
                        + BATTERY_SERVICE_UUID);
            }
            BluetoothGattCharacteristic blc = batteryService.getCharacteristic(BATTERY_LEVEL_CHAR_UUID);
            if (blc == null) {
                throw new Exception("Battery Level Characteristic missing with ID " + BATTERY_LEVEL_CHAR_UUID);
            }

            // set notification, locally in the app first
            gatt.setCharacteristicNotification(blc, true);
            // now push and write this to the device
            BluetoothGattDescriptor bd = blc.getDescriptor(CCCD);
            if (bd == null) {
                throw new Exception("Missing Battery descriptor with ID " + CCCD);
            }
            bd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // this will eventually trigger onDescriptorWrite()
            gatt.writeDescriptor(bd);
            Log.d("Cube-", "BLE Battery notifications enabled");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // Failed reads are only logged and never reach the command queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("Cube-", "onCharacteristicRead :"
                        + ByteUtils.toShortString(characteristic.getValue()));
                // specific characteristic Read -> probably send to listeners or mark as feedback to command queue
                Cube.this._queue.notifyCharacteristicChanged(characteristic);
            } else {
                Log.e("Cube-", "onCharacteristicRead ERROR code:" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // callback for a Write we requested
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("Cube-", "onCharacteristicWrite :"
                        + ByteUtils.toShortString(characteristic.getValue()));
            }
        }

        /**
         * Notifications from every enabled characteristic, battery included, go to the command
         * queue, the same as completed reads.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // notification from a change done state in the device
            Log.d("Cube-", "onCharacteristicChanged :"
                    + ByteUtils.toShortString(characteristic.getValue()));
            // specific characteristic changed -> notify command queue
            Cube.this._queue.notifyCharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
                status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // One GATT operation at a time: the TX descriptor write is followed by the battery
                // one, and that one by the serial number read.
                if (descriptor == _txDescriptor) {
                    try {
                        enableBattNotification(gatt);
                    } catch (Exception e) {
                        gatt.close();
                        Cube.this._connectionListener.onFailedToConnectToCubeWithError(e);
                    }
                } else {
                    Log.i("Cube-", "descriptor ready, connected to cube, ask for serial number");
                    // read only chara -> ask for serial number to move to ready
                    Cube.this._queue = new CommandQueue(Cube.this._listenerHelper, gatt, _deviceRXCharacteristicUUID, _deviceTXCharacteristicUUID);
                    Cube.this._queue.addCommand(new ReadSerialFinishSetupCubeCommand());
                    // do not process further: wait for a onCharacteristicRead()
                }
            } else {
                // A failed write of either descriptor aborts the connection attempt.
                gatt.close();
                Cube.this._connectionListener.onFailedToConnectToCubeWithError(new Exception("TX enable descriptor write FAILED"));
            }
        }
    }

    /**
     * Must be called before connectGatt. It fixes the UUIDs and the setup listener used by the
     * returned callback.
     */
    public BluetoothGattCallback getGattCallback(final CubeConnectorListener listener, UUID serviceUUID, UUID rxCharacteristicUUID, UUID txCharacteristicUUID) {
        _deviceServiceUUID = serviceUUID;
        _deviceRXCharacteristicUUID = rxCharacteristicUUID;
        _deviceTXCharacteristicUUID = txCharacteristicUUID;

        Cube.this._connectionListener = listener;
        return new GattCallback();
    }

    public final String getSerialNumber() {
        return _serialNumber;
    }

    public final String getBluetoothAddress() {
        return _bluetoothAddress;
    }

    public CubeListener getListener() {
        return _listenerHelper.getWrappedListener();
    }

    public void setListener(CubeListener listener) {
        this._listenerHelper.setWrappedListener(listener);
    }
}
