package com.belrovan.cube.bt.command;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;

/**
 * One packet to write plus, through handleResponsePacket, what to do with its reply. The
 * one-argument constructor leaves _expectsCallback false.
 */
public class SendDataPacketOperation {
    private CubeDataPacket _cubeDataPacket;
    private boolean _expectsCallback;

    /**
     * Simple SendDataPacketOperation that sends specified packet to cube without expecting a response
     * @param cubeDataPacket the cube data packet to send
     */
    public SendDataPacketOperation(CubeDataPacket cubeDataPacket) {
        this._cubeDataPacket = cubeDataPacket;
    }

    /**
     * Callable SendDataPacketOperation that sends a packet to the cube, then optionally
     * notifies a listener when finished.
     * @param cubeDataPacket The packet to send to the cube
     * @param expectsCallback <code>true</code> if this packet calls a cube callback mechanism
     */
    public SendDataPacketOperation(CubeDataPacket cubeDataPacket, boolean expectsCallback) {
        this._cubeDataPacket = cubeDataPacket;
        this._expectsCallback = expectsCallback;
    }

    public SendDataPacketOperation(CubeCommandCode commandCode) {
        this(new CubeDataPacket(commandCode), false);
    }

    public SendDataPacketOperation(CubeCommandCode commandCode, boolean expectsCallback) {
        this(new CubeDataPacket(commandCode), expectsCallback);
    }

    public final CubeDataPacket getDataPacket() { return _cubeDataPacket; }
    public final boolean expectsResponsePacket() { return _expectsCallback; }

    /**
     * The default ignores the reply; subclasses override it to read data or queue further ops.
     */
    public void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {}


}
