/*
 * Holds the prefix shared by this app's log tags.
 */
package com.belrovan.cube.util;

public final class LogUtils {
  private LogUtils() {throw new AssertionError();}

  public static final String PREFIX = "Cube-";
}
