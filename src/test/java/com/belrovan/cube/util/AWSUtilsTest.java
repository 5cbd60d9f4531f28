package com.belrovan.cube.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.host.AwsLocalServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AWSUtilsTest {

  private final Context _context = RuntimeEnvironment.getApplication();

  @Test
  public void sharedColorsComeBackFromTheirLink() throws Exception {
    AwsLocalServer server = new AwsLocalServer(Uri.parse(_context.getString(R.string.aws_endpoint)).getPort());
    server.start();
    try {
      List<Swatch> shared = Arrays.asList(
          new UserSwatch(-1, -1, 0, new LAB(52.5, -12.25, 30), "Moss", "", false),
          new UserSwatch(-1, -1, 0, new LAB(88.1, 3.5, -7.75), "Mist", "", false));
      String link = AWSUtils.uploadShareColors(_context, shared);
      assertTrue(link, link.startsWith("https://share.example/cube/"));

      List<Swatch> back = AWSUtils.downloadShareColors(_context, Uri.parse(link).getLastPathSegment());
      assertEquals(2, back.size());
      for (int i = 0; i < 2; i++) {
        assertEquals(shared.get(i).name, back.get(i).name);
        assertEquals(shared.get(i).lab.l, back.get(i).lab.l, 0);
        assertEquals(shared.get(i).lab.a, back.get(i).lab.a, 0);
        assertEquals(shared.get(i).lab.b, back.get(i).lab.b, 0);
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void uploadFailsWithoutServerAndLeavesNoCacheFile() {
    try {
      AWSUtils.uploadShareColors(_context, Arrays.<Swatch>asList(new UserSwatch(new LAB(50, 0, 0))));
      fail("upload succeeded with no server");
    } catch (Exception expected) {
      assertFalse(new File(_context.getExternalFilesDir(null), "colors").exists());
    }
  }
}
