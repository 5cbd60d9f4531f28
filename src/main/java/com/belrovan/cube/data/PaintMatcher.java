/*
 * Finds the swatches nearest to a color or swatch by squared LAB distance, searching the swatches
 * that DataManager.getSwatches loads for each given folder. One shared instance holds the Context
 * used for that loading. match returns the single nearest swatch within ONE_STAR_THRESHOLD, and
 * matches returns up to MATCH_COUNT nearest. Both skip folders that allowMatching rejects and the
 * query swatch itself, and both log and return null on any exception.
 */
package com.belrovan.cube.data;

import android.content.Context;
import android.util.Log;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.color.RGB;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Match;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.paletteApi.PaletteApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PaintMatcher {
    private static final int MATCH_COUNT = 3; // maximum number of matches returned by matches()
    public static final int ONE_STAR_THRESHOLD = 10; // match() skips swatches farther away than this

    /**
     * Created lazily by get; the Context passed on the first call is kept for the process
     * lifetime, and later callers' contexts are ignored.
     */
    private static PaintMatcher _instance;
    private final Context _context;

    private PaintMatcher(Context context) {
        _context = context;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static PaintMatcher get(Context context) {
        if (_instance == null) {
            _instance = new PaintMatcher(context);
        }
        return _instance;
    }

    /**
     * Converts the packed RGB int through XYZ to LAB and wraps it in a UserSwatch, so the search
     * uses that swatch's kind when allowMatching runs.
     */
    public final Match match(int rgb, Folder folder) {
        LAB lab = new RGB(rgb).toXyz().toLab();
        return match(new UserSwatch(lab), folder);
    }

    public final Match match(Swatch swatch, Folder folder) {
        return match(swatch, Collections.singletonList(folder));
    }

    public final Match match(Swatch swatch, List<Folder> matchingFolders) {
        try {
            // The threshold is squared because distances are compared squared: 10 gives 100, so a
            // swatch at distance 9 (81) qualifies, one at 11 (121) does not, and exactly 100 still
            // passes the strict > test.
            double closestDistanceSquared = Math.pow(ONE_STAR_THRESHOLD, 2);
            Match closestMatch = null;
            for (Folder folder : matchingFolders) {
                // only consider a folder if it can be matched against
                if (!allowMatching(folder, swatch)) {
                    continue;
                }
                for (Swatch matchingSwatch : DataManager.getSwatches(_context, folder).items) {
                    // don't match a swatch against itself
                    if (swatch.equals(matchingSwatch)) {
                        continue;
                    }
                    double distanceSquared = swatch.lab.distanceSquared(matchingSwatch.lab);
                    if (distanceSquared > closestDistanceSquared) {
                        continue;
                    }
                    // With >=, a later swatch at the same distance never replaces an earlier one,
                    // so ties keep the first found in folder and list order.
                    if (closestMatch != null && distanceSquared >= closestMatch.distanceSquared) {
                        continue;
                    }
                    String displaySRgb = null;
                    String displayAdobeRgb = null;
                    if (matchingSwatch instanceof OfficialSwatch) {
                        OfficialSwatch officialSwatch = (OfficialSwatch) matchingSwatch;
                        displaySRgb = officialSwatch.displaySRgb;
                        displayAdobeRgb = officialSwatch.displayAdobeRgb;
                    }
                    // Folder name, category and permission come from the searched folder, not from
                    // the matched swatch; display strings exist only for OfficialSwatch and are
                    // null for other swatch types.
                    closestMatch = new Match(matchingSwatch.lab, matchingSwatch.name, matchingSwatch.code, folder.name, folder.category, displaySRgb, displayAdobeRgb, folder.requiredPermission, distanceSquared);
                }
            }

            return closestMatch;

        } catch (Exception ex) {
            // The caller gets null both on failure and when nothing lies within the threshold.
            Log.e("Cube-" + getClass().getSimpleName(), ex.getMessage());

        }
        return null;
    }

    public final List<Match> matches(Swatch swatch, Folder folder) {
        return matches(swatch, Collections.singletonList(folder));
    }

    public final List<Match> matches(Swatch swatch, List<Folder> matchingFolders) {
        try {
            List<Match> closestMatches = new ArrayList<Match>(MATCH_COUNT);
            // The starting cutoff is the largest LAB distance squared, so any swatch qualifies
            // until MATCH_COUNT are held; after that a candidate must be strictly nearer than the
            // last held match.
            double closestDistanceSquared = Math.pow(LAB.MAX_DISTANCE, 2);

            for (Folder folder : matchingFolders) {
                // only consider a folder if it can be matched against
                if (!allowMatching(folder, swatch)) {
                    continue;
                }
                for (Swatch matchingSwatch : DataManager.getSwatches(_context, folder).items) {
                    // don't match a swatch against itself
                    if (swatch.equals(matchingSwatch)) {
                        continue;
                    }
                    double distanceSquared = swatch.lab.distanceSquared(matchingSwatch.lab);
                    if (distanceSquared >= closestDistanceSquared) {
                        continue;
                    }
                    // A candidate only gets here by beating the cutoff, so dropping the last
                    // element keeps the list at MATCH_COUNT. If Match orders by distance, held 4,
                    // 9, 16 and candidate 5 give 4, 5, 9 and a new cutoff of 9.
                    if (closestMatches.size() == MATCH_COUNT) {
                        closestMatches.remove(closestMatches.size() - 1);
                    }
                    String displaySRgb = null;
                    String displayAdobeRgb = null;
                    if (matchingSwatch instanceof OfficialSwatch) {
                        OfficialSwatch officialSwatch = (OfficialSwatch) matchingSwatch;
                        displaySRgb = officialSwatch.displaySRgb;
                        displayAdobeRgb = officialSwatch.displayAdobeRgb;
                    }
                    closestMatches.add(new Match(matchingSwatch.lab, matchingSwatch.name, matchingSwatch.code, folder.name, folder.category, displaySRgb, displayAdobeRgb, folder.requiredPermission, distanceSquared));
                    Collections.sort(closestMatches);
                    if (closestMatches.size() == MATCH_COUNT) {
                        closestDistanceSquared = closestMatches.get(closestMatches.size() - 1).distanceSquared;
                    }
                }
            }

            // May be empty when no folder is allowed or none holds other swatches; null only after
            // an exception.
            return closestMatches;

        } catch (Exception ex) {
            Log.e("Cube-" + getClass().getSimpleName(), ex.getMessage());
        }
        return null;
    }

    /**
     * Tests whether the swatch may be matched against the swatches of the folder, based on the required permissions
     *
     * @return True if the match is allowed
     */
    private boolean allowMatching(Folder folder, Swatch swatch) {
        // Pantone folders first need the Pantone permission from PaletteApi. After that,
        // user-owned swatches pass, and official swatches pass only when their permission string
        // equals the folder's, with both null counting as equal. Example: folder permission "x"
        // and swatch permission null gives false. Any other swatch kind is rejected.
        if ((!folder.isPantone() || PaletteApi.get(_context).hasPantonePermission())) {
            // always allow matching if a swatch belongs to the user
            if (swatch.owner() == Folder.Owner.User) {
                return true;

            } else if (swatch instanceof OfficialSwatch) {
                if (folder.requiredPermission != null) {
                    return folder.requiredPermission.equals(((OfficialSwatch) swatch).requiredPermission);
                } else {
                    return (((OfficialSwatch) swatch).requiredPermission == null);
                }
            }
        }
        return false;
    }
}
