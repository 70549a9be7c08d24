package com.renmetix.xforce.RalsaFen.Firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsafen.abble.ABCRC;
import com.renmetix.xforce.AppTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Check values of "123456789": CRC-8 (poly 0x07, init 0) 0xF4, CRC-16 (poly 0x1021, init 0xFFFF)
 * 0x29B1.
 */
public class ABFirmwareCRCTest extends AppTestBase {
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void packetsCarryTheCrc8AndValidate() {
        byte[] packet = ABFirmwareUpdateActivity.encodePacket(CHECK);

        assertEquals((byte) 0xF4, packet[CHECK.length]);
        assertTrue(ABFirmwareUpdateActivity.validatePacket(packet));
    }

    @Test
    public void crc16InPiecesEqualsOnePass() {
        ABCRC crc16 = new ABCRC(new ABCRC.Parameters(16, 0x1021, 0xffff, false, false, 0x0));

        // As the STM32 image is streamed: start from 0xffff, update chunk by chunk.
        long crc = 0xffff;
        crc = crc16.update(crc, CHECK, 0, 4);
        crc = crc16.update(crc, CHECK, 4, 5);

        assertEquals((short) 0x29B1, crc16.finalCRC16(crc));
        assertEquals(0x29B1, crc16.calculateCRC(CHECK));
    }
}
