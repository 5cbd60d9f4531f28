/*
 * Reads big-endian integers from byte arrays and formats byte ranges as hex strings for display.
 */
package com.belrovan.cube.util;

public final class ByteUtils {

  public static int toInt(byte bytes[], int offset, int length) {
    int val = 0;
    for (int i = 0; i < length; i++)
      val = (val << 8) + (bytes[i + offset] & 0xff);
    return val;
  }

  public static long toLong(byte bytes[], int offset) {
    long val = 0;
    for (int i = 0; i < 8; i++)
      val = (val << 8) + (bytes[i + offset] & 0xff);
    return val;
  }

  public static String toLongString(byte[] bytes) {
    return toLongString(bytes, 0, bytes.length);
  }

  public static String toLongString(byte[] bytes, int offset, int length) {
    if (bytes == null)
      return null;
    StringBuilder bldr = new StringBuilder(bytes.length);
    for (int i = offset; i < offset + length; i++) {
      if (bldr.length() > 0) { bldr.append(" "); }
      // Each byte is masked to unsigned and padded to two digits, so {0x0A, 0xFF} formats as "0x0A
      // 0xFF".
      bldr.append(String.format("0x%02X", bytes[i] & 0xFF));
    }
    return bldr.toString();
  }

  public static String toShortString(byte[] bytes) {
    return toShortString(bytes, 0, bytes.length);
  }

  public static String toShortString(byte[] bytes, int offset, int length) {
    if (bytes == null)
      return null;
    StringBuilder bldr = new StringBuilder(bytes.length);
    for (int i = offset; i < offset + length; i++) {
      // The separator goes only between bytes, which gives "0A-FF" for the same two bytes.
      if (bldr.length() > 0) { bldr.append("-"); }
      bldr.append(String.format("%02X", bytes[i] & 0xFF));
    }
    return bldr.toString();
  }
}
