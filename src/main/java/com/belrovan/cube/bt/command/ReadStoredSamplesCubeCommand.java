/*
 * Reads every colour sample stored on the cube, then clears them. The count request's handler
 * appends one read per sample, plus a final clear, to the same queue, so they run in order after
 * it. Each read fills its slot in the shared array, and the clear's reply hands the whole array to
 * the listener.
 */
package com.belrovan.cube.bt.command;

import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;
import com.belrovan.cube.color.LAB;

import java.util.UUID;

public final class ReadStoredSamplesCubeCommand extends DataPacketCubeCommand {

    // temporary storage of stored colors
    private LAB[] _storedColors;

    public ReadStoredSamplesCubeCommand(UUID serviceUUID, UUID charaUUID) {
        super(serviceUUID, charaUUID);

        CubeDataPacket readNumPcktCmd = new CubeDataPacket(CubeCommandCode.CMD_GET_NUMBER_STORED_SAMPLES);
        byte[] param = new byte[1];
        readNumPcktCmd.setPayload(param);

        addDataPacket(new SendDataPacketOperation(readNumPcktCmd, true) {
            @Override
            public final void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                int numSaved = packet.getStoredSamples();

                // Nothing else is queued here, so the base class reports that no more data is
                // expected and the command ends after the empty array is delivered.
                if (numSaved == 0) {
                    // no saved samples - just get out
                    helper.onFetchStoredColors(new LAB[0]);
                } else {
                    generateReadSamplesOperations(numSaved);
                }
            }
        });
    }

    private void generateReadSamplesOperations(int numSamples) {
        _storedColors = new LAB[numSamples];

        // read values one by one
        for (int il=0;il<numSamples;il++)
        {
            CubeDataPacket getDataPcktCmd =  new CubeDataPacket(CubeCommandCode.CMD_GET_STORED_SAMPLE_N);

            // Thirteen bytes, to match CMD_GET_STORED_SAMPLE_N's payload size. Only the first
            // byte, the sample index, is set, and the cast keeps just the index's low 8 bits.
            byte[] param2 = new byte[13];
            param2[0] = (byte) il;
            getDataPcktCmd.setPayload(param2);

            final int sampleIndex = il;
            addDataPacket(new SendDataPacketOperation(getDataPcktCmd, true) {
                @Override
                public void handleResponsePacket(CubeDataPacket responsePacket, ListenerHelper helper) {
                    LAB colorLab = new LAB(responsePacket.getLData(), responsePacket.getAData(), responsePacket.getBData());
                    _storedColors[sampleIndex] = colorLab;
                }
            });
        }

        // deletes all stored samples.  called after all scheduled reads have completed
        addDataPacket(new SendDataPacketOperation(CubeCommandCode.CMD_CLEAR_ALL_STORED_SAMPLES, true) {
            @Override
            public void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper)
            {
                // This runs only after every queued read has answered, since the queue sends ops
                // one at a time in order.
                helper.onFetchStoredColors(_storedColors);
            }
        });
    }
}
