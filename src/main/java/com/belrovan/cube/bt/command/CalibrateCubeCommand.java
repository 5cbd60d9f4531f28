package com.belrovan.cube.bt.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belrovan.cube.bt.Cube;
import com.belrovan.cube.bt.CubeDataPacket;
import com.belrovan.cube.bt.ListenerHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads raw red, green and blue LED measurements, then writes the nine resulting values to
 * consecutive calibration memory slots and ends with a ping. Each notification is reported to the
 * listener as progress.
 */
public final class CalibrateCubeCommand extends DataPacketCubeCommand {

    private SampleRawColorOp _redSampleOp;
    private SampleRawColorOp _greenSampleOp;
    private SampleRawColorOp _blueSampleOp;
    private int _numOpsCompleted;

    /**
     * Fixed denominator passed with every progress callback: three samples, nine writes and the
     * final ping.
     */
    private static final int MAX_CALIBRATION_PROGRESS = 13;

    // let super class do the work of executing
    public CalibrateCubeCommand(UUID serviceUUID, UUID charaUUID) {
        super(serviceUUID, charaUUID);

        // measurement from red LED
        _redSampleOp = new SampleRawColorOp(CubeCommandCode.CMD_GET_DATA_RED);
        addDataPacket(_redSampleOp);

        // measurement from green LED
        _greenSampleOp = new SampleRawColorOp(CubeCommandCode.CMD_GET_DATA_GREEN);
        addDataPacket(_greenSampleOp);

        // measurement from blue LED
        // also, once we receive final response, we queue up the write commands
        // to push results to cube
        _blueSampleOp = new SampleRawColorOp(CubeCommandCode.CMD_GET_DATA_BLUE) {
            @Override
            public void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                super.handleResponsePacket(packet, helper);

                generateWriteCalibrationOperations();
            }
        };
        addDataPacket(_blueSampleOp);
    }

    @Override
    public final boolean notifyCharacteristicChanged(
            BluetoothGattCharacteristic characteristic,
            ListenerHelper listenerHelper) {
        boolean toRet = super.notifyCharacteristicChanged(characteristic, listenerHelper);
        // Counts every notification, including error or mismatched responses, not only successful
        // ops.
        _numOpsCompleted++;
        listenerHelper.onCalibratingWithProgress(_numOpsCompleted, MAX_CALIBRATION_PROGRESS);
        return toRet;
    }

    /**
     * Nine writes at consecutive addresses. Red readings go to 0x4E–0x50, green to 0x51–0x53 and
     * blue to 0x54–0x56.
     */
    private void generateWriteCalibrationOperations() {

        byte calibMemIndex = Cube.CALIBRATION_VALUES_START_ADDRESS;      // first calibration memory address

        // parse per-channel results.
        calibMemIndex = queueCalibForChannelSample(_redSampleOp._result, calibMemIndex);
        calibMemIndex = queueCalibForChannelSample(_greenSampleOp._result, calibMemIndex);
        queueCalibForChannelSample(_blueSampleOp._result, calibMemIndex);

        // finish with a PING so we get a now-done-calibrating callback
        this.addDataPacket(new SendDataPacketOperation(CubeCommandCode.CMD_PING, true) {
            @Override
            public void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
                helper.onFinishCalibrating();
            }
        });
    }

    /**
     * Queues one CMD_SET_CALIBRATION write per R, G and B reading, each at the next address.
     * Returns the address after the last one used, so 0x4E in gives 0x51 out. The array needs at
     * least 3 entries.
     */
    private byte queueCalibForChannelSample(double[] channelRawSamples, byte firstAddress) {
        byte toRet = firstAddress;

        // generate new calibration numbers
        for (int i=0;i<3;i++)
        {
            // Narrowed to float because the payload carries a 4-byte float.
            float calibValue = (float) channelRawSamples[i];

            // payload: memory address followed by the float value
            byte[] calibrationParam = new byte[5];

            calibrationParam[0] = toRet;  // address (memory number where to save the calibration)

            // Writes the float big-endian (ByteBuffer's default) into bytes 1–4, leaving the
            // address in byte 0. This gives 5 bytes in total, matching the code's declared payload
            // size.
            ByteBuffer.wrap(calibrationParam).putFloat(1, calibValue);

            /* Create data packet to be sent */
            CubeDataPacket calibrationCmdPacket = new CubeDataPacket(CubeCommandCode.CMD_SET_CALIBRATION);
            calibrationCmdPacket.setPayload(calibrationParam);

            this.addDataPacket(new SendDataPacketOperation(calibrationCmdPacket, true));

            toRet++;
        }
        return toRet;
    }

    private class SampleRawColorOp extends SendDataPacketOperation {

        /**
         * R, G and B readings from this op's response; they stay zero until a response is handled.
         */
        private double[] _result = new double[3];

        public SampleRawColorOp(CubeCommandCode cmdCode) {
            super(cmdCode, true);
        }

        @Override
        public void handleResponsePacket(CubeDataPacket packet, ListenerHelper helper) {
            // store raw per-channel readings
            _result[0] = packet.getRawRData();
            _result[1] = packet.getRawGData();
            _result[2] = packet.getRawBData();
        }
    }
}
