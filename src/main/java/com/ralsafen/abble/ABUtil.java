/*
 * Static helpers convert hex text to bytes and bytes to text, and pull service UUIDs out of raw
 * Bluetooth LE advertising data. The methods share no state; each works only on its argument, and
 * bytesToHex also uses the hex digit table. extractUUIDsFromScanResult walks length-type-value
 * fields until the data runs short or a field is zero-length or truncated.
 */
package com.ralsafen.abble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ABUtil {    
  /**
   * Reads two hex digits per byte, high nibble first, so "1F" gives 0x1F; the string must have an
   * even length.
   */
  public static byte[] hexToBytes(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
              + Character.digit(s.charAt(i+1), 16));
    }
    return data;
  }
  
	public static String bytesToASCIIString(byte[] bytes) {
		return new String( bytes, StandardCharsets.US_ASCII );
	}
	
	public static String bytesToUTF8String(byte[] bytes) {
		return new String( bytes, StandardCharsets.UTF_8 );
	}
  
  protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
  public static String bytesToHex(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "0xNULL";
    }
    
    char[] hexStr = new char[bytes.length * 2];
    for ( int i = 0; i < bytes.length; i++ ) {
      int v = bytes[i] & 0xFF;
      
      hexStr[i * 2] = hexArray[v >>> 4]; // unsigned right shift of 4
      hexStr[i * 2 + 1] = hexArray[v & 0x0F];
    }
    
    StringBuilder sb = new StringBuilder();
    // Joins every pair but the last with a colon, then appends the last pair alone, so {0x0A,
    // 0xFF} gives "0A:FF".
    for (int i = 0; i < hexStr.length - 2; i += 2) {
      sb.append(hexStr[i]).append(hexStr[i + 1]).append(":");
    }
    sb.append(hexStr[hexStr.length - 2]).append(hexStr[hexStr.length - 1]);
    
    return sb.toString();
  }
  
  public static List<UUID> extractUUIDsFromScanResult(byte[] data) {
    List<UUID> ids = new ArrayList<>();
    
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    while (buffer.remaining() > 2) {
      // Each field's length byte counts its type byte plus the payload.
      int length = buffer.get() & 0xFF;
      if (length == 0) break; // null length
      if (length > buffer.remaining()) break; // truncated field
      
      byte type = buffer.get();
      switch (type) {
        case 0x02: // Partial list of 16-bit UUIDs
        case 0x03: // Complete list of 16-bit UUIDs
          while (length >= 2 && buffer.remaining() >= 2) {
            // Expands a 16-bit UUID into the Bluetooth base UUID; %08x of the short prints its
            // unsigned 16-bit value, zero-padded.
            ids.add(UUID.fromString(String.format(
              "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
            length -= 2;
          }
          break;
        case 0x06: // Partial list of 128-bit UUIDs
        case 0x07: // Complete list of 128-bit UUIDs
          while (length >= 16 && buffer.remaining() >= 16) {
            // Little-endian order puts the low 64 bits first.
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            ids.add(new UUID(msb, lsb));
            length -= 16;
          }
          break;
        default:
          ((Buffer) buffer).position(buffer.position() + length - 1);
          break;
      }
    }
    
    return ids;
  }
}
