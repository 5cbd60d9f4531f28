/*
 * Keeps one process-wide manager that searches for a cube through CubeConnector and remembers the
 * connected Cube. connect runs the search only when Bluetooth LE is enabled and location
 * permission is granted; otherwise it only logs, and neither wrapper callback fires. A successful
 * search stores the cube, which cube() then returns, while disconnect and destroy detach it and
 * drop the reference.
 */
package com.belrovan.cube.bt;

import android.content.Context;
import android.util.Log;

import com.belrovan.cube.util.BTUtils;
import com.belrovan.cube.util.PermissionManager;

public final class CubeManager {
    private static CubeManager _instance;
    private final Context _context;
    private Cube _cube;

    private CubeConnector _connector;

    /**
     * Private, so instances come only from get; the connector is created once here and reused for
     * every search.
     */
    private CubeManager(Context context) {
        _context = context;
        _connector = new CubeConnector(context);
    }

    /**
     * The context from the first call is kept for the life of the singleton, and contexts passed
     * in later calls are ignored.
     */
    public static synchronized CubeManager get(Context context) {
        if (_instance == null) {
            _instance = new CubeManager(context);
        }
        return _instance;
    }

    /**
     * Stops any running search first, then disconnects and removes the cube's listener.
     */
    public final void destroy() {
        cancelConnect();
        disconnect(true);
    }

    public final void connect(final CubeConnectorWrapper connectorListener) {
        String TAG = "Cube-" + this.getClass().getSimpleName();
        Log.i(TAG, "Searching for cube");
        if (!BTUtils.isBTLEEnabled(_context)) {
            Log.i(TAG, "BTLE not supported or BT not turned on");
        } else if (!PermissionManager.hasLocationPermission(_context)) {
            Log.i(TAG, "Android 6 does not have location permission");
        } else {
            CubeConnectorListener listener = new CubeConnectorListener() {
                @Override
                public void onConnectedToCube(Cube cube) {
                    String TAG = "Cube-" + CubeManager.class.getSimpleName();
                    Log.i(TAG, "Connected to " + cube.getSerialNumber());
                    // The cube is stored before the wrapper is told, so cube() already returns it
                    // inside onConnectSuccess.
                    _cube = cube;
                    if (connectorListener != null) {
                        connectorListener.onConnectSuccess();
                    }
                }

                @Override
                public void onFailedToConnectToCubeWithError(Throwable error) {
                    String TAG = "Cube-" + CubeManager.class.getSimpleName();
                    Log.e(TAG, error.getMessage());
                    if (connectorListener != null) {
                        connectorListener.onConnectFail();
                    }
                }
            };
            _connector.connect(listener);
        }
    }

    /**
     * Does nothing when no cube is held; otherwise the reference is cleared, so cube() returns
     * null afterwards.
     */
    public final void disconnect(boolean removeListener) {
        if (_cube != null) {
            if (removeListener) {
                _cube.setListener(null);
            }
            _cube.disconnect();
            _cube = null;
        }
    }

    public final void cancelConnect() {
        String TAG = "Cube-" + this.getClass().getSimpleName();
        Log.i(TAG, "Stopped searching for cube");
        _connector.cancelConnect();
    }

    public final Cube cube() {
        return _cube;
    }

    public interface CubeConnectorWrapper {
        void onConnectSuccess();

        void onConnectFail();
    }
}
