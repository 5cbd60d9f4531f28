/*
 * Builds outgoing command packets and decodes incoming response packets for the cube's byte
 * protocol. Every packet starts with a four-byte header (magic 0x7E, attribute, command code,
 * response code), followed by the payload. A request is created from a command, optionally given a
 * payload with setPayload, then turned into bytes by getPacketBytes. A response is created from
 * raw bytes, which parse splits into command, payload or error code. The typed getters read
 * big-endian values out of a response payload and return -1 when the packet is a request, has no
 * payload, or is too short.
 */
package com.belrovan.cube.bt;

import android.util.Log;

import com.belrovan.cube.bt.command.CubeCommandCode;
import com.belrovan.cube.util.ByteUtils;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public final class CubeDataPacket {

    private static final int PACKET_LENGTH = 20;
    /**
     * Header size: payload bytes start at this index both in built packets and in parsed ones.
     */
    private static final int PAYLOAD_OFFSET = 4;

    // response codes
    private static final int RESPONSE_OK = 0x00;
    private static final int RESPONSE_INVALID_PACKET = 0xFA;
    private static final int RESPONSE_COMMAND_NOT_RECOGNISED = 0xF9;

    private static final int RESPONSE_SAMPLE_STORAGE_FULL = 0xFB;
    private static final int RESPONSE_DATA_ERASED = 0xF8;
    private static final int RESPONSE_DATA_ALREADY_READ = 0xF7;
    private static final int RESPONSE_INDEX_OUT_OF_RANGE = 0xFC;

    private static final int RESPONSE_SETTINGS_VALUE_OUT_OF_RANGE = 0xF6;
    private static final int RESPONSE_EEPROM_READ_ERROR = 0xFE;
    private static final int RESPONSE_EEPROM_WRITE_ERROR = 0xFD;

    private static final int RESPONSE_FAILURE = 0xFF;

    // calibration states
    public static final String CALIBRATION_STARTED = "started";
    public static final String CALIBRATION_COMPLETED = "completed";
    public static final String CALIBRATION_INVALID = "invalid";
    /**
     * Indexed by the status byte: 1 maps to started, 3 to completed, and 0 and 2 to invalid.
     */
    private static final String CALIBRATION_STATUS[] = {CALIBRATION_INVALID, CALIBRATION_STARTED, CALIBRATION_INVALID, CALIBRATION_COMPLETED};

    private static final byte MAGIC = 0x7E;
    /**
     * Use this when you don't want to set the payload
     */
    public static final byte DONT_CARE = 0x00;
    public static final byte START_CALIBRATE = 0x01;

    // marks a packet as a response in the attribute byte
    private static final int RESPONSE_FLAG = 0x20;

    /**
     * For requests this is the payload size with RESPONSE_FLAG clear; for parsed packets it is the
     * raw attribute byte, from which parse derives the payload length.
     */
    private int _attribute;
    private CubeCommandCode _command;
    private byte[] _payload;
    // set to true for requests
    private boolean _request;
    // error code
    private int _error;
    /**
     * Written to header byte 3 by getPacketBytes; parse leaves it at its default of 0, which
     * equals RESPONSE_OK.
     */
    private int _response;

    /**
     * The payload buffer is zero-filled and sized from the command, so getPacketBytes works even
     * if setPayload is never called.
     */
    public CubeDataPacket(CubeCommandCode command) {
        _command = command;
        _attribute = command.getPayloadSize();
        _payload = new byte[command.getPayloadSize()];
        _request = true;
        _response = RESPONSE_OK;
    }

    /**
     * Throws InvalidParameterException when parse rejects the length or the magic byte.
     */
    public CubeDataPacket(byte[] responseBytes) {
        parse(responseBytes);
    }

    public byte[] getPacketBytes() {
        // add payload only cmd->payload size is > 0
        byte[] packetBytes = new byte[PAYLOAD_OFFSET + _command.getPayloadSize()];
        packetBytes[0] = MAGIC;
        packetBytes[1] = (byte) _attribute;
        packetBytes[2] = (byte) _command.getCommandCode();
        packetBytes[3] = (byte) _response;
        if (_command.getPayloadSize() > 0) {
            // The copy length is that of the current payload array, so a payload given to
            // setPayload must not be longer than the command's payload size or the copy runs past
            // packetBytes.
            System.arraycopy(_payload, 0, packetBytes, PAYLOAD_OFFSET, _payload.length);
        }
        // This runs after the copy, so for this command the first payload byte is always 'N'
        // whatever setPayload supplied.
        if (_command == CubeCommandCode.CMD_GET_CALIBRATION_TEMPERATURE) {
            packetBytes[PAYLOAD_OFFSET] = 'N';
        }

        return packetBytes;
    }

    public CubeCommandCode getCommand() {
        return _command;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show up in
     * getPacketBytes.
     */
    public void setPayload(byte[] payload) {
        this._payload = payload;
    }

    // commands
    public float getLData() {
        return getFloatFromPayload(0);
    }

    public float getAData() {
        return getFloatFromPayload(1);
    }

    public float getBData() {
        return getFloatFromPayload(2);
    }

    public float getTemperature() {
        return getFloatFromPayload(0);
    }

    public float getLightIntensity() {
        return getFloatFromPayload(0);
    }

    public int getStoredSamples() {
        return getByteFromPayLoad(0);
    }

    public int getIdleTimeout() {
        return getIntFromPayLoad(0);
    }

    public int getSampleN() {
        return getByteFromPayLoad(0);
    }

    public float getCalibrationTemperature() {
        return getFloatFromPayload(0);
    }

    /**
     * Status bytes outside 0 to 3 map to invalid, including the negative values that the signed
     * byte read gives for 0x80 and above.
     */
    public String getCalibrationStatus() {
        int status = getByteFromPayLoad(0);
        if (status < 0 || status >= CALIBRATION_STATUS.length) {
            return CALIBRATION_INVALID;
        }
        return CALIBRATION_STATUS[status];
    }

    public int getRawCData() {
        return getIntFromPayLoad(0);
    }

    public int getRawRData() {
        // getIntFromPayLoad takes a byte offset, so the four raw channels sit at bytes 0-1, 2-3,
        // 4-5 and 6-7.
        return getIntFromPayLoad(2);
    }

    public int getRawGData() {
        return getIntFromPayLoad(4);
    }

    public int getRawBData() {
        return getIntFromPayLoad(6);
    }

    public int getVersion() {
        return getIntFromPayLoad(0);
    }

    // error code
    public int getResponseError() {
        return _error;
    }

    /**
     * True only for a parsed response that had the response flag set and a non-OK code, and whose
     * command was not version info.
     */
    public boolean hasError() {
        return _error != 0;
    }


    // get float data from payload
    private float getFloatFromPayload(int id) {
        if (!isValidPayloadResponse())
            return -1f;
        int offset = 0;
        // For these two commands the payload starts with one extra byte, so floats are read one
        // byte further in; id 0 then reads bytes 1-4 and needs at least 5 payload bytes.
        if (_command == CubeCommandCode.CMD_GET_STORED_SAMPLE_N ||
                _command == CubeCommandCode.CMD_GET_CALIBRATION_TEMPERATURE) {
            offset = 1;
            Log.d("Cube-", "using offset for Float read cmd:" + _command);
        }
        Log.d("Cube-", "get float from " + ByteUtils.toShortString(_payload));
        // Each float takes four bytes, so id selects a slot: getBData (id 2) reads bytes 8-11 and
        // needs a payload of at least 12 bytes.
        int index = (id * 4) + offset;
        if (index < 0 || index + 4 > _payload.length) {
            Log.e("Cube-", "payload too short for float at " + index);
            return -1f;
        }
        // ByteBuffer reads big-endian by default, so the device's floats are expected most
        // significant byte first.
        return ByteBuffer.wrap(_payload).getFloat(index);
    }

    // get int data from payload
    private int getIntFromPayLoad(int id) {
        if (!isValidPayloadResponse())
            return -1;
        Log.d("Cube-", "get int from " + ByteUtils.toShortString(_payload));
        // Here id is a byte offset, not a slot number, and the two bytes starting at it must fit
        // in the payload; for example, bytes 0x01 0x2C give 300.
        if (id < 0 || id + 2 > _payload.length) {
            Log.e("Cube-", "payload too short for int at " + id);
            return -1;
        }
        // Unsigned big-endian 16-bit read, 0 to 65535, so no reading looks like the -1 used for
        // errors.
        return ByteBuffer.wrap(_payload).getShort(id) & 0xFFFF;
    }

    // get byte data from payload
    private int getByteFromPayLoad(int id) {
        if (!isValidPayloadResponse())
            return -1;
        Log.d("Cube-", "get byte from " + ByteUtils.toShortString(_payload));
        if (id < 0 || id >= _payload.length) {
            Log.e("Cube-", "payload too short for byte at " + id);
            return -1;
        }
        // The byte is returned signed, so stored values 0x80 to 0xFF come back as -128 to -1, and
        // 0xFF reads the same as the error value.
        return _payload[id];
    }

    /**
     * Fails for packets built by the request constructor, and for parsed packets that got no
     * payload (error responses and packets without the response flag), because _payload stays null
     * in those cases.
     */
    private boolean isValidPayloadResponse() {
        if (_request) {
            Log.e("Cube-", "Packet not a Response");
            return false;
        }
        if (_payload == null || _payload.length < 1) {
            Log.e("Cube-", "null or 0 len payload");
            return false;
        }
        return true;
    }

    private void parse(byte[] responseBytes) {
        // Four header bytes are required; anything shorter throws before the magic byte is
        // checked.
        if (responseBytes.length < PAYLOAD_OFFSET) {
            throw new InvalidParameterException("invalid packet length:" + responseBytes.length);
        }
        // verify header
        int headerByte = responseBytes[0] & 0xFF;
        if (MAGIC != headerByte) {
            throw new InvalidParameterException("invalid header byte:" + headerByte);
        }
        _attribute = 0xFF & responseBytes[1];
        _command = CubeCommandCode.getFromCommandCode(0xFF & responseBytes[2]);
        int response = 0xFF & responseBytes[3];
        // The flag bit is subtracted rather than masked, so attribute 0x24 gives a 4-byte payload;
        // the value is used only inside the flagged branch.
        int payloadLen = _attribute - RESPONSE_FLAG;
        if ((_attribute & RESPONSE_FLAG) == RESPONSE_FLAG) {
            Log.d("Cube-", "found response");
            // Version-info responses keep their payload even when the response byte is not OK.
            if (response == RESPONSE_OK || _command == CubeCommandCode.CMD_GET_VERSION_INFO) {
                Log.d("Cube-", "res ok");
                _payload = new byte[payloadLen];
                // A short packet still gets a payload of the declared length, with a zero tail:
                // attribute 0x24 with only 6 bytes received copies 2 bytes and leaves 2 zeros.
                int copyLen = Math.min(payloadLen, responseBytes.length - PAYLOAD_OFFSET);
                System.arraycopy(responseBytes, PAYLOAD_OFFSET, _payload, 0, copyLen);
            } else {
                Log.e("Cube-", String.format("res error: 0x%X", response));
                _error = response;
            }
        } else {
            // Such a packet keeps _request false and _payload null, so every getter returns -1 and
            // hasError stays false.
            Log.w("Cube-", "parsing non-response packet att:" + _attribute);
        }
    }
}
