package com.belrovan.cube.bt;

public interface CubeConnectorListener {
        /*
     * Callback triggered when the Cube has been successfully connected to.
     */
    void onConnectedToCube(Cube cube);

    /**
     * When relayed by CubeConnector, this arrives on the main thread and the scan is then
     * cancelled.
     */
    void onFailedToConnectToCubeWithError(Throwable error);
}
