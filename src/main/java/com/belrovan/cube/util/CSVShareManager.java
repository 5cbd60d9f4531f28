/*
 * Exports swatches as a CSV file and hands it to an email app as an attachment. It first
 * recomputes each swatch's paint matches, then writes the CSV to a fixed file under the app's
 * internal files directory, exposes that file through a FileProvider content URI, and throws if no
 * email app is found.
 */
package com.belrovan.cube.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belrovan.cube.R;
import com.belrovan.cube.color.ColorManager;
import com.belrovan.cube.data.PaintMatcher;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.StateManager;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Match;
import com.belrovan.cube.data.swatch.Swatch;

import java.io.File;
import java.util.List;

public final class CSVShareManager {
  private CSVShareManager() {throw new AssertionError();}

  /**
   * The FileProvider configuration must cover this folder under the internal files directory, or
   * building the URI fails.
   */
  private static final String DIR_CSV = "share";
  /**
   * Each export overwrites the same file.
   */
  private static final String FILENAME_CSV = "palette_export.csv";

  public static synchronized void shareCsv(Context context, List<Swatch> swatches) throws Exception {
    // Make sure the swatches have the matches updated
    // Matches are recomputed for every swatch and tagged with the paint database's modification
    // time. This way the exported match columns reflect the current database and the match
    // collections chosen in settings.
    long referenceKey = StateManager.getPaintDbLastModified(context);
    for (Swatch swatch : swatches) {
      List<Folder> folders = SettingsManager.getMatchCollections(context);
      List<Match> matches = PaintMatcher.get(context).matches(swatch, folders);
      swatch.setMatches(matches, referenceKey);
    }

    File dir = new File(context.getFilesDir(), DIR_CSV);
    // mkdir creates only one level, which is enough here because getFilesDir already exists.
    if (! dir.exists() && ! dir.mkdir())
      throw new Exception("Failed creating directories");

    File file = new File(dir, FILENAME_CSV);
    FileUtils.saveFile(file, toCsv(context, swatches));

    // This authority must match a provider declared in the manifest, or getUriForFile throws
    // IllegalArgumentException.
    String authority = context.getPackageName() + ".fileprovider";
    Uri fileUri = FileProvider.getUriForFile(context, authority, file);

    boolean success = ShareUtils.shareEmailAttachment(context, null, null, fileUri);
    if (! success)
      throw new Exception("No email app found");
  }

  /**
   * The header has eight columns, in the same order as the values in each swatch row.
   */
  private static String toCsv(Context context, List<Swatch> swatches) {
    CSVMaker csvMaker = new CSVMaker();

    // Header
    csvMaker.addRow(new String[] { context.getString(R.string.name), "L", "A", "B", "HEX",
            context.getString(R.string.match_name),
            context.getString(R.string.match_code),
            context.getString(R.string.match_collection) });

    // Swatch data
    for (Swatch swatch : swatches) {
      String hex = ColorManager.get(context).getRGB(swatch).toHexString();
      String matchName = "";
      String matchCode = "";
      String matchCollection = "";
      // Only the first match is exported, and the three match cells stay empty when a swatch has
      // no matches.
      if (!swatch.matches().isEmpty()) {
        matchName = swatch.matches().get(0).name;
        matchCode = swatch.matches().get(0).code;
        matchCollection = swatch.matches().get(0).fullCollectionName();
      }

      csvMaker.addRow(new String[] { swatch.name, String.valueOf(swatch.lab.l),
              String.valueOf(swatch.lab.a), String.valueOf(swatch.lab.b),
              hex, matchName, matchCode, matchCollection });
    }

    return csvMaker.csv();
  }
}
