/*
 * Adds and checks a CRC-8 on Bluetooth packets: encodePacket returns null for oversized data,
 * otherwise stores the checksum of the first 19 bytes at crcIndex in the same array; decodePacket
 * recomputes that checksum and compares it with the byte at crcIndex.
 */
package com.renmetix.xforce.Bluetooth;

import com.renmetix.xforce.D;

public class XFBluetoothUtil {

    // The CRC always covers the first 19 bytes; crcIndex is where it is stored or read
    public static byte[] encodePacket(byte[] data, int crcIndex)  {
        if (data.length > D.MAX_CHARACTERISTIC_SIZE) {
            return null;
        }

        data[crcIndex] = (byte)calculateCRC8(19, data);

        return data;
    }

    public static boolean decodePacket(byte[] data, int crcIndex)  {
        int crc = calculateCRC8(19, data);

        return ((data[crcIndex] & 0xFF) == crc);
    }

    /*
     * CRC8_POLYNOMIAL_REVERSED
     */
    public static int calculateCRC8(int length, byte[] data) {
        int POLYNOMIAL = 0xE0;
        int i;
        int crc8 = 0x00;

        i = 0;
        do {
            crc8 ^= (data[i++] & 0xFF);
            for( int k = 0; k < 8; k++ ) {
                // Reflected form: shift right, and XOR in 0xE0 whenever a 1 bit falls out.
                crc8 = ((crc8 & 1) != 0 ? (crc8 >> 1) ^ POLYNOMIAL: (crc8 >> 1));
            }
        } while (i < length);

        return crc8;
    }
}
