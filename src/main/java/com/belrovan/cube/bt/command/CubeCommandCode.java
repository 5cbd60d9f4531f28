/*
 * Maps each cube command to its one-byte command code and the size, in bytes, of the payload that
 * goes with it. A static table built when the enum class initializes gives the reverse lookup,
 * from a code read back from the cube to its constant; a code not in the table gives null, as
 * HashMap.get does for a missing key.
 */
package com.belrovan.cube.bt.command;

import java.util.HashMap;

public enum CubeCommandCode {

    CMD_POWER_OFF(0x00, 0x00),
    CMD_RESET(0x01, 0x00),
    CMD_PING(0x02, 0x00),

    CMD_SET_CALIBRATION(0x03, 0x05),
    CMD_GET_CALIBRATION(0x04, 0x05),
    CMD_GET_CALIBRATION_TEMPERATURE(0x05, 0x05),
    CMD_DO_CALIBRATION(0x06, 0x01),

    CMD_GET_STORAGE_CAPACITY(0x20, 0x01),
    CMD_GET_NUMBER_STORED_SAMPLES(0x21, 0x01),
    CMD_GET_STORED_SAMPLE_N(0x22, 0x0D),
    CMD_CLEAR_ALL_STORED_SAMPLES(0x23, 0x00),

    CMD_GET_DATA_COLOUR(0x40, 0x0c),
    CMD_GET_DATA_TEMPERATURE(0x41, 0x04),
    CMD_GET_DATA_LIGHT_C(0x42, 0x02),
    CMD_GET_DATA_LIGHT_R(0x43, 0x02),
    CMD_GET_DATA_LIGHT_G(0x44, 0x02),
    CMD_GET_DATA_LIGHT_B(0x45, 0x02),
    CMD_GET_DATA_BRIGHTNESS(0x46, 0x04),
    CMD_GET_DATA_LIGHT_CRGB(0x47, 0x08),
    CMD_GET_DATA_RED(0x48, 0x08),
    CMD_GET_DATA_GREEN(0x49, 0x08),
    CMD_GET_DATA_BLUE(0x4A, 0x08),

    CMD_SET_IDLE_TIMER(0x50, 0x02),
    CMD_GET_IDLE_TIMER(0x51, 0x02),
    CMD_SET_VERSION_INFO(0x52,0x01),
    CMD_GET_VERSION_INFO(0x53,0x02);

    /**
     * The static block below fills this table once. It is declared above the block so that it
     * already exists when the block runs. Every code listed is distinct, so no entry overwrites
     * another.
     */
    private static final HashMap<Integer, CubeCommandCode> MAP = new HashMap<Integer, CubeCommandCode>();
    static {
        for (CubeCommandCode cmdCode: CubeCommandCode.values()) {
            MAP.put(cmdCode.getCommandCode(), cmdCode);
        }
    };

    private int _command;
    private int _payloadSize;

    private CubeCommandCode(int command, int payload) {
        this._command = command;
        this._payloadSize = payload;
    }

    public int getCommandCode() {
        return _command;
    }

    public int getPayloadSize() { return _payloadSize; }

    public static CubeCommandCode getFromCommandCode(int commandVal) {
        return MAP.get(commandVal);
    }

}
