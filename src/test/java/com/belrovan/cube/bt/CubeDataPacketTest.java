/*
 * Checks how CubeDataPacket builds request bytes from a command code and how it parses reply bytes
 * into a command, Lab floats, an error flag or a rejection. Each test stands alone and uses only
 * the constructors and getters.
 */
package com.belrovan.cube.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrovan.cube.bt.command.CubeCommandCode;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CubeDataPacketTest {

    @Test
    public void requestsCarryPayloadSizeAndOpcode() {
        // A ping request encodes to exactly these four bytes.
        assertArrayEquals(new byte[]{0x7E, 0x00, 0x02, 0x00},
                new CubeDataPacket(CubeCommandCode.CMD_PING).getPacketBytes());
        // The calibration-temperature request differs from ping at byte 1 (0x05 instead of 0x00)
        // and is at least five bytes long, with 'N' at index 4.
        byte[] calibration = new CubeDataPacket(CubeCommandCode.CMD_GET_CALIBRATION_TEMPERATURE).getPacketBytes();
        assertEquals(0x05, calibration[1]);
        assertEquals('N', calibration[4]);
    }

    @Test
    public void colourReplyDecodesLab() {
        // Four leading bytes plus three 4-byte floats fill the 16 bytes. ByteBuffer writes the
        // floats big-endian at offsets 4, 8 and 12, and the exact comparisons below show they are
        // read back bit for bit.
        ByteBuffer reply = ByteBuffer.allocate(16);
        reply.put((byte) 0x7E).put((byte) 0x2C).put((byte) 0x40).put((byte) 0x00);
        reply.putFloat(52.5f).putFloat(-12.25f).putFloat(30f);
        CubeDataPacket packet = new CubeDataPacket(reply.array());
        assertEquals(CubeCommandCode.CMD_GET_DATA_COLOUR, packet.getCommand());
        assertEquals(52.5f, packet.getLData(), 0);
        assertEquals(-12.25f, packet.getAData(), 0);
        assertEquals(30f, packet.getBData(), 0);
    }

    @Test
    public void errorReplyHasNoData() {
        // 0xFF in the last byte marks the error, and with no value the temperature getter yields
        // -1.
        CubeDataPacket packet = new CubeDataPacket(new byte[]{0x7E, 0x24, 0x41, (byte) 0xFF});
        assertTrue(packet.hasError());
        assertEquals(-1f, packet.getTemperature(), 0);
    }

    @Test(expected = InvalidParameterException.class)
    public void badHeaderIsRejected() {
        // This has the same layout as the ping request, but 0x00 replaces the leading 0x7E, and
        // the constructor refuses it.
        new CubeDataPacket(new byte[]{0x00, 0x20, 0x02, 0x00});
    }
}
