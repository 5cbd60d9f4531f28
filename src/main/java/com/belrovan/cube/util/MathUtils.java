/*
 * Numeric helpers for random ranges, decimal rounding, dp-to-pixel conversion and linear
 * interpolation.
 */
package com.belrovan.cube.util;

import android.content.Context;
import android.util.TypedValue;

public final class MathUtils {
  private MathUtils() {throw new AssertionError();}

  public static int rand(int min, int max) {
    // Both bounds are inclusive. For rand(1, 3), Math.random times 3 falls in [0, 3), truncates to
    // 0, 1 or 2, and adding 1 gives 1 to 3.
    return min + (int) (Math.random() * ((max - min) + 1));
  }

  public static float round(float value, int precision) {
    final float PRECISION = (int) Math.pow(10, precision);
    // Scales, rounds and scales back. For precision 2, 3.14159 becomes 314.159, rounds to 314, and
    // returns 3.14.
    return Math.round(value * PRECISION) / PRECISION;
  }

  public static float ceil(float value, int precision) {
    final float PRECISION = (int) Math.pow(10, precision);
    // Same scaling as round, but rounds up: 3.141 with precision 2 becomes 314.1, then 315, then
    // 3.15.
    return ((int) Math.ceil(value * PRECISION)) / PRECISION;
  }

  public static float dpToPx(Context context, float dp) {
    // The result depends on the display density of the given Context's resources.
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics());
  }

  public static int interpolate(int start, int finish, float progress) {
    // progress 0 gives start and progress 1 gives finish. For 10 to 20 at 0.25, the value is 12.5,
    // which the cast truncates toward zero to 12.
    return (int) (start + (progress * (finish - start)));
  }
}
