/*
 * Queues one set-idle-timer request carrying the new timeout, then reports the timeout read from
 * the cube's reply to the listener's set callback.
 */
package com.belrovan.cube.bt.command;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class IdleTimerSetCubeCommand extends DataPacketCubeCommand {

    public IdleTimerSetCubeCommand(UUID serviceUUID, UUID charaUUID, final int newTimeout) {
        super(serviceUUID, charaUUID);

            /* Create data packet to be sent - 2 byte idle timeout setting */
        CubeDataPacket cubeCmd = new CubeDataPacket(CubeCommandCode.CMD_SET_IDLE_TIMER);
        byte[] currCmdParam = new byte[2];
        // putChar writes the low 16 bits in big-endian order, ByteBuffer's default. For example,
        // 300 (0x012C) becomes the bytes 0x01, 0x2C, and larger values keep only their low 16
        // bits.
        ByteBuffer.wrap(currCmdParam).putChar((char) newTimeout);
        cubeCmd.setPayload(currCmdParam);

        addDataPacket(new SendDataPacketOperation(cubeCmd, true) {
            @Override
            public final void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                helper.onSetIdleTimerValue(packet.getIdleTimeout());
            }
        });
    }
}
