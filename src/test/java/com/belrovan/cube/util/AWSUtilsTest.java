/*
 * Calls uploadShareColors with one swatch while no server is listening, and expects it to throw.
 * After the failure the test checks that no "colors" file is left in the app's external files
 * directory.
 */
package com.belrovan.cube.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload's error path; the round trip through the local S3 and Cognito stand-in is in
 * ui.dialog.CloudShareTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AWSUtilsTest {

  private final Context _context = RuntimeEnvironment.getApplication();

  @Test
  public void uploadFailsWithoutServerAndLeavesNoCacheFile() {
    try {
      // A single neutral LAB swatch is enough to make the upload try to reach the server.
      AWSUtils.uploadShareColors(_context, Arrays.<Swatch>asList(new UserSwatch(new LAB(50, 0, 0))));
      fail("upload succeeded with no server");
    } catch (Exception expected) {
      // Checked inside the catch, so this runs only when the upload threw as expected.
      assertFalse(new File(_context.getExternalFilesDir(null), "colors").exists());
    }
  }
}
