package com.jalvavex.jalvavex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ABUtil {
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex( byte[] bytes )
	{
		// Null and empty input both give the marker "0xNULL". Otherwise the output is uppercase
		// with no prefix, so {0x0A, 0xFF} gives "0AFF".
		if (null == bytes || bytes.length == 0)
		{
			return "0xNULL";
		}
		char[] hexChars = new char[ bytes.length * 2 ];
		for( int j = 0; j < bytes.length; j++ )
		{
			int v = bytes[ j ] & 0xFF;
			hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
			hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
		}
		return new String( hexChars );
	}

	public static String bytesToString(byte[] bytes) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%c", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * Converts a hex string to bytes.
	 * Each pair of hex chars converts into 1 byte, i.e: 0xFFFF has 2 hex pairs: FF, FF
	 *
	 * @param hexString hex String to convert
	 * @return byte[] array of bytes
	 */
	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length();
		// Expects an even length and no "0x" prefix. For example, "0AFF" gives {0x0A, 0xFF}.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte)((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i+1), 16));
		}
		return data;
	}


	/**
	 * Parse Service UUID BLE scan record (advert packet)
	 *
	 * Scan record data consists of records comprising of length, type, and data
	 * [Length] [Type] [Data] ... [Length] [Type] [Data]
	 *
	 * Utility function will scan record and extract 128-bit Service UUIDs (complete, 0x07, or incomplete, 0x06) or
	 * 16-bit Service UUIDs (complete, 0x03, or incomplete, 0x02)
	 *
	 *
	 * @param scanRecord <code>scanRecord</code> from <code>onLeScan</code> callback
	 * @return List of Service UUIDs for device
	 *
	 */
	public static List<UUID> extractUUIDsFromScanResult(byte[] scanRecord) {

		final byte AD_TYPE_16BIT_COMPLETE   = (byte)0x03;
		final byte AD_TYPE_16BIT_INCOMPLETE = (byte)0x02;
		final byte AD_TYPE_128BIT_COMPLETE = (byte)0x07;
		final byte AD_TYPE_128BIT_INCOMPLETE = (byte)0x06;

		List<UUID> serviceUUIDs = new ArrayList<UUID>();
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

		// A record needs at least a length byte and a type byte to be worth reading.
		while (buffer.remaining() > 2)
		{
			int length = buffer.get() & 0xFF;
			// A zero length marks the padding after the last record.
			if (length == 0) break;

			byte type = buffer.get();
			// The length byte counts the type byte, so the payload is one byte shorter.
			int dataLength = length - 1;
			// A record that runs past the end stops parsing instead of reading beyond the buffer.
			if (dataLength > buffer.remaining()) break;
			int recordEnd = buffer.position() + dataLength;

			// Every branch ends with the position set to recordEnd, so leftover bytes and unknown
			// types are skipped.
			switch (type) {
				case AD_TYPE_128BIT_INCOMPLETE:
				case AD_TYPE_128BIT_COMPLETE:

					while (recordEnd - buffer.position() >= 16) {
						// 128-bit UUIDs arrive least significant half first, so in little-endian
						// order lsb is read before msb.
						long lsb = buffer.getLong();
						long msb = buffer.getLong();
						serviceUUIDs.add(new UUID(msb, lsb));
					}
					break;

				case AD_TYPE_16BIT_INCOMPLETE:
				case AD_TYPE_16BIT_COMPLETE:

					while (recordEnd - buffer.position() >= 2) {
						// The short is formatted as unsigned 16-bit hex onto the Bluetooth base
						// UUID, so bytes 0D 18 give 0000180d-0000-1000-8000-00805f9b34fb.
						serviceUUIDs.add(UUID.fromString(String.format(
								"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
					}
					break;

				default:
					break;
			}
			((Buffer) buffer).position(recordEnd);
		}

		return serviceUUIDs;
	}

}
