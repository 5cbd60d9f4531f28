/*
 * Queues one get-version request with a two-byte zero payload. It passes the version parsed from
 * the cube's reply to the listener's fetch-version callback.
 */
package com.belrovan.cube.bt.command;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;

import java.util.UUID;

public final class ReadVersionCommand extends DataPacketCubeCommand {

    public ReadVersionCommand(UUID serviceUuid, UUID charaUUID) {
        super(serviceUuid, charaUUID);

        byte[] currGetCommandParam = new byte[2];
        currGetCommandParam[0] = 0;
        currGetCommandParam[1] = 0;

        /* Create data packet to send getVersion command packet */
        CubeDataPacket cubeCmd = new CubeDataPacket(CubeCommandCode.CMD_GET_VERSION_INFO);
        cubeCmd.setPayload(currGetCommandParam);

        // The true flag makes the base class wait for this reply, and the reply is what triggers
        // the callback.
        addDataPacket(new SendDataPacketOperation(cubeCmd, true) {
            @Override
            public final void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                helper.onFetchVersion(packet.getVersion());
            }
        });

    }
}
