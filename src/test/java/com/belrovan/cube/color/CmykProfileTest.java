/*
 * Converts four Lab swatches to CMYK under each of the two colour profiles, then checks that both
 * give plausible inks and that the two differ. FreshState.reset() supplies a clean context, and
 * the profile id is saved before each ColorManager.get for that profile's conversions.
 */
package com.belrovan.cube.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrovan.cube.data.FreshState;
import com.belrovan.cube.data.SettingsManager;
import com.belrovan.cube.data.swatch.UserSwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmykProfileTest {

    @Test
    public void cmykFollowsTheProfileSettingAndIsSensible() throws Exception {
        Context context = FreshState.reset();
        UserSwatch white = new UserSwatch(new LAB(100, 0, 0));
        UserSwatch black = new UserSwatch(new LAB(6, 0, 0));
        UserSwatch grey = new UserSwatch(new LAB(50, 0, 0));
        UserSwatch red = new UserSwatch(new LAB(48, 62, 42));

        CMYK[][] byProfile = new CMYK[2][];
        for (int id = 0; id < 2; id++) {
            SettingsManager.saveCMYKColorProfileId(context, id);
            ColorManager colors = ColorManager.get(context);
            byProfile[id] = new CMYK[] { colors.getCMYK(white), colors.getCMYK(black), colors.getCMYK(grey), colors.getCMYK(red) };
        }

        // Both profiles must pass these checks. White needs almost no ink (its sum is within 0.05
        // of 0) and black is mostly K above 0.6. Mid grey takes K between 0.1 and 0.6, and red
        // takes magenta above 0.7 and yellow above 0.6 with cyan below 0.2.
        for (CMYK[] cmyk : byProfile) {
            assertEquals(0, cmyk[0].c + cmyk[0].m + cmyk[0].y + cmyk[0].k, 0.05);
            assertTrue(cmyk[1].toString(), cmyk[1].k > 0.6);
            assertTrue(cmyk[2].toString(), cmyk[2].k > 0.1 && cmyk[2].k < 0.6);
            assertTrue(cmyk[3].toString(), cmyk[3].m > 0.7 && cmyk[3].y > 0.6 && cmyk[3].c < 0.2);
        }
        // Profile 0 must lay down more than 0.05 more black than profile 1, both for the grey and
        // for the black.
        assertTrue(byProfile[0][2] + " / " + byProfile[1][2], byProfile[0][2].k - byProfile[1][2].k > 0.05);
        assertTrue(byProfile[0][1] + " / " + byProfile[1][1], byProfile[0][1].k - byProfile[1][1].k > 0.05);
    }
}
