/*
 * Sends app events to Firebase Analytics: scans, taps on colors and filters, searches and cloud or
 * email shares. One instance is created on the first get call and keeps that call's Context. Each
 * log method fills a Bundle with parameters and logs it under its event name. Swatches owned by
 * the user are reported by their LAB values, and all others by collection name and code.
 */
package com.belrovan.cube.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.Filters;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;

import java.util.List;

public final class FBAnalytics {
  private FBAnalytics(Context context) {_context = context;}

  @SuppressWarnings("FieldCanBeLocal")
  private final Context _context;
  private static FBAnalytics _instance;

  /**
   * Only the first call's Context is stored; the Contexts passed to later calls are ignored.
   */
  public static synchronized FBAnalytics get(Context context) {
    if (_instance == null)
      _instance = new FBAnalytics(context);
    return _instance;
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// EVENTS //////////////////////////////////////////////////////////////////////////////////////////

  private static final String EVENT_SCAN = "scan";
  private static final String EVENT_TAP_COLOR = "tap_color";
  private static final String EVENT_TAP_FILTER = "tap_filter";
  private static final String EVENT_SEARCH = "search";
  private static final String EVENT_SHARE_EMAIL = "share_email";
  private static final String EVENT_SHARE_CLOUD = "share_cloud";

  private static final String TYPE_MY_COLORS = "my_colors";
  private static final String TYPE_OFFICIAL_COLLECTIONS = "official_collection";

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// PARAMS //////////////////////////////////////////////////////////////////////////////////////////

  private static final String EVENT_PARAM_DEVICE_SERIAL = "device_serial";
  private static final String EVENT_PARAM_COLOR_L = "color_l";
  private static final String EVENT_PARAM_COLOR_A = "color_a";
  private static final String EVENT_PARAM_COLOR_B = "color_b";

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// EVENT LOG ///////////////////////////////////////////////////////////////////////////////////////

  public final void logScan(LAB color, String deviceSerial) {
    Bundle b = new Bundle();
    b.putString(EVENT_PARAM_DEVICE_SERIAL, deviceSerial);
    // The LAB components are narrowed from double to float for the event parameters.
    b.putFloat(EVENT_PARAM_COLOR_L, (float) color.l);
    b.putFloat(EVENT_PARAM_COLOR_A, (float) color.a);
    b.putFloat(EVENT_PARAM_COLOR_B, (float) color.b);
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_SCAN, b);
  }

  public final void logTapColor(Swatch swatch) {
    Bundle b = new Bundle();
    // A swatch whose owner is not User must be an OfficialSwatch, or the cast below throws
    // ClassCastException.
    if (swatch.owner() == Folder.Owner.User) {
      b.putString("type", TYPE_MY_COLORS);
      b.putFloat(EVENT_PARAM_COLOR_L, (float) swatch.lab.l);
      b.putFloat(EVENT_PARAM_COLOR_A, (float) swatch.lab.a);
      b.putFloat(EVENT_PARAM_COLOR_B, (float) swatch.lab.b);
    } else {
      b.putString("type", TYPE_OFFICIAL_COLLECTIONS);
      b.putString("color_collection", ((OfficialSwatch) swatch).fullCollectionName());
      b.putString("color_code", swatch.code);
    }
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_TAP_COLOR, b);
  }

  public final void logTapFilter(Filters.Type type) {
    Bundle b = new Bundle();
    // The event records the enum constant's name.
    b.putString("color", type.name());
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_TAP_FILTER, b);
  }

  public final void logSearch(Folder activeFolder, String query) {
    Bundle b = new Bundle();
    // activeFolder must not be null, because its full name is read here.
    b.putString("collection", activeFolder.fullName());
    b.putString("query", query);
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_SEARCH, b);
  }

  public final void logShareEmail(Swatch swatch) {
    Bundle b = new Bundle();
    if (swatch.owner() == Folder.Owner.User) {
      b.putString("type", TYPE_MY_COLORS);
      b.putFloat(EVENT_PARAM_COLOR_L, (float) swatch.lab.l);
      b.putFloat(EVENT_PARAM_COLOR_A, (float) swatch.lab.a);
      b.putFloat(EVENT_PARAM_COLOR_B, (float) swatch.lab.b);
    } else {
      b.putString("type", TYPE_OFFICIAL_COLLECTIONS);
      b.putString("color_collection", ((OfficialSwatch) swatch).fullCollectionName());
      b.putString("color_code", swatch.code);
    }
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_SHARE_EMAIL, b);
  }

  /**
   * Only the number of shared colors is recorded, not their values.
   */
  public final void logShareCloud(List<Swatch> swatches) {
    Bundle b = new Bundle();
    b.putInt("color_count", swatches.size());
    FirebaseAnalytics
        .getInstance(_context)
        .logEvent(EVENT_SHARE_CLOUD, b);
  }
}
