/*
 * Queues a single get-idle-timer request with a two-byte zero payload. When the cube answers, it
 * passes the timeout read from the reply to the listener's fetch callback.
 */
package com.belrovan.cube.bt.command;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;

import java.util.UUID;

public final class IdleTimerFetchCubeCommand extends DataPacketCubeCommand {
    public IdleTimerFetchCubeCommand(UUID serviceUUID, UUID charaUUID) {
        super(serviceUUID, charaUUID);

        // Two bytes, to match CMD_GET_IDLE_TIMER's declared payload size; both stay zero.
        byte[] currGetCommandParam = new byte[2];
        currGetCommandParam[0] = 0;
        currGetCommandParam[1] = 0;

        /* Create data packet to be sent */
        CubeDataPacket cubeCmd = new CubeDataPacket(CubeCommandCode.CMD_GET_IDLE_TIMER);
        cubeCmd.setPayload(currGetCommandParam);

        addDataPacket(new SendDataPacketOperation(cubeCmd, true) {
            @Override
            public final void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                helper.onFetchIdleTimerValue(packet.getIdleTimeout());
            }
        });

    }
}
