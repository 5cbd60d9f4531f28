/*
 * Shares palettes of color swatches through an S3 bucket. Uploading writes the swatches as JSON to
 * a fixed cache file, puts that file under a random UUID key in the share folder, deletes the
 * cache file, and returns a link that ends in a character-swapped form of the key. Downloading
 * reverses the swap, reads the object back and rebuilds the swatches from their LAB values. The S3
 * client and its Cognito credentials provider are built lazily on first use and kept in static
 * fields. Every method that touches them or the cache file is synchronized on the class, so only
 * one share operation runs at a time.
 */
package com.belrovan.cube.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.UserSwatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AWSUtils {
  /**
   * Throwing here keeps the class from being instantiated, even through reflection.
   */
  private AWSUtils() {throw new AssertionError();}

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// SETUP ///////////////////////////////////////////////////////////////////////////////////////////

  private static final Regions REGIONS = Regions.US_WEST_2;
  /**
   * Both the Cognito client and the S3 client use this one region.
   */
  private static final Region REGION = Region.getRegion(REGIONS);
  private static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
  private static final String BUCKET_NAME = "palette-app";
  /**
   * Shared objects are stored under the key "share/<key>".
   */
  private static final String SHARE_FOLDER_NAME = "share";
  /**
   * This is a single fixed name in the app's external files directory, and every upload reuses it.
   */
  private static final String FILENAME_JSON_SWATCHES = "colors";
  /**
   * toShareJson writes these keys and downloadShareColors reads them, so renaming one breaks links
   * that were made with the other.
   */
  private static final String JSON_KEY_APP = "app";
  private static final String JSON_KEY_APP_NAME = "name";
  private static final String JSON_KEY_APP_PLATFORM = "platform";
  private static final String JSON_KEY_APP_VERSION = "version";
  private static final String JSON_KEY_COLORS = "colors";
  private static final String JSON_KEY_COLORS_NAME = "name";
  private static final String JSON_KEY_COLORS_L = "l";
  private static final String JSON_KEY_COLORS_A = "a";
  private static final String JSON_KEY_COLORS_B = "b";

  /**
   * These are created lazily by their getters and then reused for the life of the process, guarded
   * by the class lock.
   */
  private static CognitoCachingCredentialsProvider _credentialsProvider;
  private static AmazonS3Client _s3Client;
  private static TransferUtility _transferUtility;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// PUBLIC //////////////////////////////////////////////////////////////////////////////////////////

  public static synchronized List<Swatch> downloadShareColors(Context context, String shareKey) throws Exception {
    // decodeKey undoes the swap that uploadShareColors applied, and the whole object body is read
    // into memory. If the "colors" key is missing, a JSONException goes to the caller.
    String jsonString = downloadFile(context, decodeKey(shareKey));
    JSONObject json = new JSONObject(jsonString);
    JSONArray colorsJson = json.getJSONArray(JSON_KEY_COLORS);

    List<Swatch> swatches = new ArrayList<>();
    for (int i = 0; i < colorsJson.length(); i++) {
      // A malformed entry is logged and skipped, so the returned list can be shorter than the
      // array, or empty.
      try {
        JSONObject swatchJson = colorsJson.getJSONObject(i);
        String name = swatchJson.getString(JSON_KEY_COLORS_NAME);
        double l = swatchJson.getDouble(JSON_KEY_COLORS_L);
        double a = swatchJson.getDouble(JSON_KEY_COLORS_A);
        double b = swatchJson.getDouble(JSON_KEY_COLORS_B);

        Swatch swatch = new UserSwatch(new LAB(l, a, b));
        // The name comes from the shared JSON, which holds the sender's displayTitle.
        swatch.name = name;
        swatches.add(swatch);
      } catch (Exception e) {
        Log.w(LogUtils.PREFIX + AWSUtils.class.getSimpleName(), "Couldn't parse swatch: " + e.getMessage());
      }
    }

    return swatches;
  }

  public static synchronized String uploadShareColors(Context context, List<Swatch> swatches) throws Exception {
    // The file name is fixed, so caching, uploading and deleting must all happen under the class
    // lock that this synchronized method holds.
    File jsonFile = cacheJsonSwatches(context, swatches);
    String shareKey;
    try {
      shareKey = uploadFile(context, jsonFile);
    } finally {
      // The cache file is removed whether or not the upload threw, and deletion errors are
      // swallowed so that they cannot replace the upload's own exception.
      try {
        uncacheJsonSwatches(context);
      } catch (Exception ignored) {}
    }
    // Only the encoded key goes into the link, so a UUID starting "a0-3" appears as "b3g0".
    return "https://share.example/cube/" + encodeKey(shareKey);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE /////////////////////////////////////////////////////////////////////////////////////////

  private static synchronized String downloadFile(Context context, String key) throws Exception {
    InputStream is = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    String fileString = "";
    try {
      AmazonS3Client s3Client = getS3Client(context);
      // The key here is the plain UUID, with the same folder prefix that uploadFile used.
      GetObjectRequest req = new GetObjectRequest(BUCKET_NAME, SHARE_FOLDER_NAME + "/" + key);
      S3Object s3Object = s3Client.getObject(req);
      is = s3Object.getObjectContent();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      String line;
      // readLine strips line terminators, so the lines are joined with no breaks. The JSON written
      // by toShareJson comes from JSONObject.toString, which is compact and has no line breaks.
      while ((line = br.readLine()) != null) {
        fileString += line;
      }
    } finally {
      // The streams are closed from outermost to innermost, each in its own try, so one failed
      // close does not skip the others.
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignored) {}
      }
      if (isr != null) {
        try {
          isr.close();
        } catch (IOException ignored) {}
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignored) {}
      }
    }
    return fileString;
  }

  private static synchronized String uploadFile(Context context, File file) throws Exception {
    // Each upload gets a fresh random key, so it does not overwrite an earlier share.
    String uuid = UUID.randomUUID().toString();
    PutObjectRequest req = new PutObjectRequest(BUCKET_NAME, SHARE_FOLDER_NAME + "/" + uuid, file);
    AmazonS3Client s3Client = getS3Client(context);
    // The upload runs synchronously on the calling thread and throws on failure, before any key is
    // returned.
    s3Client.putObject(req);
    return uuid;
  }

  /**
   * Swaps 'a' with 'b' and '0' with '3', and turns '-' into 'g'. For example, "a0-3b" becomes
   * "b3g0a".
   */
  private static String encodeKey(String s) {
    String result = "";
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '-')
        result += "g";
      else if (c == 'a')
        result += "b";
      else if (c == 'b')
        result += "a";
      else if (c == '0')
        result += "3";
      else if (c == '3')
        result += "0";
      else
        result += c;
    }
    return result;
  }

  /**
   * Exact inverse of encodeKey: "b3g0a" gives back "a0-3b". This works because UUID strings hold
   * only lowercase hex digits and hyphens, so 'g' appears only where encodeKey put it.
   */
  private static String decodeKey(String s) {
    String result = "";
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == 'g')
        result += "-";
      else if (c == 'a')
        result += "b";
      else if (c == 'b')
        result += "a";
      else if (c == '0')
        result += "3";
      else if (c == '3')
        result += "0";
      else
        result += c;
    }
    return result;
  }

  private static synchronized File cacheJsonSwatches(Context context, List<Swatch> swatches) throws Exception {
    File f = getCachedJsonFile(context);
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;
    try {
      // Opening the stream truncates any content left in the cache file.
      fos = new FileOutputStream(f);
      osw = new OutputStreamWriter(fos);
      bw = new BufferedWriter(osw);
      bw.write(toShareJson(context, swatches));
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException ignored) {}
      }
      if (osw != null) {
        try {
          osw.close();
        } catch (IOException ignored) {}
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignored) {}
      }
    }
    return f;
  }

  private static synchronized void uncacheJsonSwatches(Context context) throws Exception {
    File f = getCachedJsonFile(context);
    // The result of delete is ignored, so a file that is already missing is not treated as an
    // error.
    f.delete();
  }

  private static synchronized File getCachedJsonFile(Context context) {
    return new File(context.getExternalFilesDir(null), FILENAME_JSON_SWATCHES);
  }

  private static String toShareJson(Context context, List<Swatch> swatches) throws JSONException {
    JSONObject jObj = new JSONObject();

    // The app block records the name, platform and version of the app that produced the share.
    JSONObject jObjApp = new JSONObject();
    jObjApp.put(JSON_KEY_APP_NAME, context.getString(R.string.app_name));
    jObjApp.put(JSON_KEY_APP_PLATFORM, "Android");
    jObjApp.put(JSON_KEY_APP_VERSION, AppUtils.getVersionName(context));
    jObj.put(JSON_KEY_APP, jObjApp);

    JSONArray jArrColors = new JSONArray();
    for (Swatch swatch : swatches) {
      try {
        JSONObject jObjColor = new JSONObject();
        // displayTitle is stored instead of the name field, and the receiver uses it as the swatch
        // name.
        jObjColor.put(JSON_KEY_COLORS_NAME, swatch.displayTitle());
        jObjColor.put(JSON_KEY_COLORS_L, swatch.lab.l);
        jObjColor.put(JSON_KEY_COLORS_A, swatch.lab.a);
        jObjColor.put(JSON_KEY_COLORS_B, swatch.lab.b);
        jArrColors.put(jObjColor);
      } catch (Exception e) {
        Log.w(LogUtils.PREFIX + AWSUtils.class.getSimpleName(), "Couldn't parse swatch: " + e.getMessage());
      }
    }
    jObj.put(JSON_KEY_COLORS, jArrColors);

    return jObj.toString();
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// - AWS ///////////////////////////////////////////////////////////////////////////////////////////

  private static synchronized CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
    // Built only once; the Context from the first call supplies the endpoint string and is handed
    // to the caching provider.
    if (_credentialsProvider == null) {
      // Cognito Identity is reached at the aws_endpoint setting.
      AmazonCognitoIdentityClient cognitoClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
      cognitoClient.setRegion(REGION);
      cognitoClient.setEndpoint(context.getString(R.string.aws_endpoint));
      _credentialsProvider = new CognitoCachingCredentialsProvider(
          context,
          null,
          IDENTITY_POOL_ID,
          null,
          null,
          cognitoClient,
          null);
    }
    return _credentialsProvider;
  }

  private static synchronized AmazonS3Client getS3Client(Context context) {
    if (_s3Client == null) {
      // The client uses the cached Cognito credentials and is pinned to the same region as the
      // identity pool; it reaches S3 at the aws_endpoint setting, path-style.
      _s3Client = new AmazonS3Client(getCredentialsProvider(context));
      _s3Client.setRegion(REGION);
      _s3Client.setEndpoint(context.getString(R.string.aws_endpoint));
      _s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    }
    return _s3Client;
  }

  private static synchronized TransferUtility getTransferUtility(Context context) {
    if (_transferUtility == null) {
      // Built once on top of the same lazily created S3 client.
      _transferUtility = new TransferUtility(getS3Client(context), context);
    }
    return _transferUtility;
  }
}
