package com.belrovan.cube.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Connects to the BT device.  Using this code at the connector level simplifies use from outside callers.
 */
public final class CubeConnector {
    /**
     * Matched case-insensitively against the advertised device name.
     */
    public static final String CUBE_BT_NAME = "Cube";

    /**
     * Commands are built with the RX characteristic; the TX characteristic is the one whose
     * notifications are enabled.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("9B2A0001-FDDE-11E2-B778-0800200C9A66");
    public static final UUID RX_CHAR_UUID = UUID.fromString("9B2A0002-FDDE-11E2-B778-0800200C9A66");
    public static final UUID TX_CHAR_UUID = UUID.fromString("9B2A0003-FDDE-11E2-B778-0800200C9A66");

    /**
     * Non-null exactly while a scan started by connect() is running.
     */
    private BluetoothAdapter.LeScanCallback _leScanCallback;
    // routes the callbacks of the running search
    private ConnectCallbackListenerWrapper _listenerHelper;

    private final Context _context;

    private final UUID _deviceServiceUUID;
    private final UUID _deviceRXCharacteristicUUID;
    private final UUID _deviceTXCharacteristicUUID;

    /**
     * Obtained lazily on the first connect() and stored only once Bluetooth is enabled. The feature
     * and enabled checks run only until it is stored.
     */
    private BluetoothAdapter _bluetoothAdapter;

    /**
     * True while a connection attempt is under way; scan results are ignored until it resolves.
     */
    private boolean _pauseScanning = false;
    /**
     * When another Cube is in pairing mode, its advertisements may be detected and a Mac address would be detected.
     * However, if that device is unable to manage the pairing, another device has to be connected to.
     * This set holds mac addresses of Cube devices currently detected and rejected by that user.
     * Cleared at every connect(), so rejections only apply to the current search.
     */
    private final Set<String> _ignoreCubeAddresses = new HashSet<>();

    /**
     * ctor allowing custom characteristic UUIDs to be used
     * @param context
     * @param deviceServiceUUID Cube UART service
     * @param deviceRXCharacteristic
     * @param deviceTXCharacteristic
     */
    private CubeConnector(Context context, UUID deviceServiceUUID, UUID deviceRXCharacteristic, UUID deviceTXCharacteristic) {
        _context = context;
        _deviceServiceUUID = deviceServiceUUID;
        _deviceRXCharacteristicUUID = deviceRXCharacteristic;
        _deviceTXCharacteristicUUID = deviceTXCharacteristic;
    }

    /**
     * ctor for the actual hardware
     * @param context
     */
    public CubeConnector(Context context) {
        this(context, UART_SERVICE_UUID, RX_CHAR_UUID, TX_CHAR_UUID);
    }

    /**
     * Connects to the first Cube found and detected, non-specific device.
     * See other connect() method.
     * @param listener
     */
    public void connect(final CubeConnectorListener listener) {
        // An empty serial number matches the first Cube that completes setup.
        connect(listener, "");
    }

    /**
     * Connects to a Cube whose serial number has been queried.
     * Call {@link #cancelConnect() } to aborts the connection if no device with the specified serial number is found.
     * @param listener to callback
     * @param serialNumber of the Cube to be detected. Pass either null or an empty string to allow first device to be used.
     */
    public void connect(final CubeConnectorListener listener, final String serialNumber) {
        if (_bluetoothAdapter == null) {
            if (!_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                listener.onFailedToConnectToCubeWithError(new Exception("BLE not supported on this device"));
                return;
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            _bluetoothAdapter = bluetoothManager.getAdapter();
            if (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled()) {
                _bluetoothAdapter = null;
                listener.onFailedToConnectToCubeWithError(new Exception("Bluetooth is disabled"));
                return;
            }
        }
        // A second connect() stops the previous scan before starting a new one.
        if (_leScanCallback != null) {
            cancelConnect();
        }

        Log.d("Cube-", "initialised BT adapter:" + _bluetoothAdapter + " Starting to scan");

        // run and connection callback are serialised on the UI thread
        _pauseScanning = false;
        // Resetting here means a Cube rejected in an earlier search can be tried again.
        _ignoreCubeAddresses.clear();

        // Scan results and connection callbacks are both posted to the main thread, so the pause
        // flag and ignore set are only touched there.
        final Handler handler = new Handler(Looper.getMainLooper());

        final ConnectCallbackListenerWrapper listenerHelper = new ConnectCallbackListenerWrapper(listener, handler, serialNumber);
        _listenerHelper = listenerHelper;

        _leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device,
                                 int rssi, byte[] bytes) {
                // hand down to listener for further processing
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips unnamed devices, non-Cube names, addresses rejected in this
                        // search, and all results while an attempt is in progress.
                        if ((device.getName()!=null) && (device.getName().equalsIgnoreCase(CUBE_BT_NAME))
                                && !_pauseScanning
                                && !_ignoreCubeAddresses.contains(device.getAddress())) {
                            // match
                            Log.d("Cube-", "Found Cube:" + device.getName() + " [" + device.getAddress() + "] ");

                            final Cube newCube = new Cube(device.getAddress());
                            // autoConnect is false, so this is a direct, one-off connection
                            // attempt.
                            device.connectGatt(_context, false, newCube.getGattCallback( listenerHelper,
                                    _deviceServiceUUID, _deviceRXCharacteristicUUID, _deviceTXCharacteristicUUID));

                            // The radio keeps scanning; _pauseScanning only makes further results
                            // be ignored until this attempt resolves.
                            Log.d("Cube-", "Created new Gatt connection");
                            // we are done, pause scanning
                            // listen to device callbacks, mostly connection response
                            _pauseScanning = true;
                        } else {
                            Log.d("Cube-", "Found other device name:" + device.getName() + " [" + device.getAddress() + "] ");
                        }
                    }
                });
            }
        };
        // start scanning for Cube peripherals
        if (!_bluetoothAdapter.startLeScan(_leScanCallback)) {
            _leScanCallback = null;
            listener.onFailedToConnectToCubeWithError(new Exception("Bluetooth scan could not start"));
        }
    }

    /**
     * Aborts the connection process. Useful to manage onFailedToConnectToCubeWithError(Throwable)
     */
    public void cancelConnect() {
        // Safe to call repeatedly; it does nothing once the scan has stopped.
        if (isConnecting()) {
            _bluetoothAdapter.stopLeScan(_leScanCallback);
            _leScanCallback = null;
            // an attempt still under way is tidied up when it returns
            _listenerHelper._wrappedListener = null;
        }
    }

    private boolean isConnecting() {
        return _leScanCallback != null;
    }

    /**
     * Routes and filters callbacks from the connector mechanism.
     * Also checks a specific Cube is found as there is no guarantee the first device is the one expected
     * (one may be in pairing mode for example).
     */
    private class ConnectCallbackListenerWrapper implements CubeConnectorListener {
        private CubeConnectorListener _wrappedListener;
        private Handler _handler;
        private String _serial;

        public ConnectCallbackListenerWrapper(CubeConnectorListener listener, Handler callbackHandler, String serialNumberFilter) {
            _wrappedListener = listener;
            _handler = callbackHandler;
            _serial = serialNumberFilter;
        }

        @Override
        public void onConnectedToCube(final Cube cube) {
            // Re-posted so the match check and ignore-list update run on the main thread.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_wrappedListener != null) {
                        if (serialNumberMatches(cube)) {
                            _wrappedListener.onConnectedToCube(cube);
                            // do not consider listener again
                            cancelConnect();
                        } else {
                            // current cube connection attempt doesn't match serial number of the device we are looking for, ignore
                            Log.d("Cube-", "Found cube with serial number of " + cube.getSerialNumber() + " but we are looking for " + _serial + ". Adding " + cube.getBluetoothAddress() + " to ignore list");
                            // The address is ignored before disconnecting, so a re-advertisement
                            // by the same Cube is not reconnected to in this search.
                            _ignoreCubeAddresses.add(cube.getBluetoothAddress());
                            // properly close this connection
                            cube.disconnect();
                            // do not continue the search here, resume listening
                            _pauseScanning = false;
                        }
                    } else {
                        // edge case when user has cancelled a connect attempt but one has returned. Tidy up bluetooth connection
                        cube.disconnect();
                        // do not consider listener again, nor stop a newer search
                        if (_listenerHelper == ConnectCallbackListenerWrapper.this) {
                            cancelConnect();
                        }
                    }
                }
            });
        }

        private boolean serialNumberMatches(Cube cube) {
            // empty or null match all
            return _serial==null || _serial.isEmpty() || (_serial.equals(cube.getSerialNumber()));
        }

        @Override
        public void onFailedToConnectToCubeWithError(final Throwable error) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_wrappedListener != null) {
                        // Any failure, including a disconnect during setup, ends the whole search.
                        _wrappedListener.onFailedToConnectToCubeWithError(error);
                        // do not consider listener again
                        cancelConnect();
                    }
                }
            });
        }
    }
}
