/*
 * Builds one HTTP request to the Palette API and runs it on a fresh background thread, then hands
 * the outcome to the listener through the main looper. make opens the connection to the address
 * from url(), writes the JSON body for non-GET calls, and reads the reply with read(). It then
 * passes the status and text to onResponse, which splits success from error. Every outcome, I/O
 * failures included, reaches the listener through deliver. Calls share no state, and nothing
 * cancels a call once its thread has started.
 */
package com.belrovan.cube.paletteApi;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP call to the Palette API. The call runs on its own thread and the listener is called on
 * the main thread. A GET sends its JSON fields as the query string, every other method sends the
 * JSON as the body. The base URL is the system property "cube.paletteApi.url", by default a server
 * on this machine.
 */
public final class PaletteApiRequest {

    public static final String BASE_URL_PROPERTY = "cube.paletteApi.url";
    private static final String DEFAULT_BASE_URL = "http://localhost:8765/";

    public enum Method {
        Get, Post, Put, Delete
    }

    public interface OnCompleteListener {
        /**
         * @param result response body, null when the server answered with no object
         */
        void onSuccess(JSONObject result) throws JSONException;

        void onFailure(PaletteApiError error);
    }

    private PaletteApiRequest() {
    }

    public static void makeGet(@NonNull Context context, @NonNull String endpoint, @Nullable JSONObject params,
                               @Nullable OnCompleteListener listener) {
        make(context, endpoint, Method.Get, params, listener);
    }

    public static void makePost(@NonNull Context context, @NonNull String endpoint, @Nullable JSONObject json,
                                @Nullable OnCompleteListener listener) {
        make(context, endpoint, Method.Post, json, listener);
    }

    public static void make(@NonNull Context context, @NonNull final String endpoint, @NonNull final Method method,
                            @Nullable final JSONObject json, @Nullable final OnCompleteListener listener) {
        // Each call gets its own unpooled thread, which runs until the reply is read or an
        // IOException ends it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int status;
                final String body;
                try {
                    // The cast holds only for an http or https base address.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url(endpoint, method, json)).openConnection();
                    // The enum names are mixed case, so Get becomes "GET" here, as HTTP expects.
                    connection.setRequestMethod(method.name().toUpperCase());
                    connection.setRequestProperty("Accept", "application/json");
                    // A non-GET call with null json sends no body and no Content-Type. A GET's
                    // json has already gone into the query string in url().
                    if (method != Method.Get && json != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // An error status such as 404 does not throw here, so 4xx and 5xx replies
                    // still reach onResponse.
                    status = connection.getResponseCode();
                    // For a status of 400 or above the body comes from the error stream, because
                    // getInputStream throws for those codes. read() turns a null error stream into
                    // "".
                    body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (IOException e) {
                    // e.getMessage() may be null; String.valueOf makes it "null", so the error
                    // message stays non-null.
                    deliver(listener, null, new PaletteApiError(PaletteApiError.Code.NETWORK_ERROR, String.valueOf(e.getMessage())));
                    return;
                }
                // Runs outside the try block, so a reply that cannot be parsed is reported as
                // JSON_RESPONSE, never as NETWORK_ERROR.
                onResponse(listener, status, body);
            }
        }).start();
    }

    @NonNull
    private static String url(@NonNull String endpoint, @NonNull Method method, @Nullable JSONObject json) {
        // When the property is unset, the default local server is used.
        Uri.Builder builder = Uri.parse(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + endpoint).buildUpon();
        if (method == Method.Get && json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is made into text with toString, so 5 becomes "5" and a nested object
                // becomes its JSON text. The builder percent-encodes both key and value.
                builder.appendQueryParameter(key, json.opt(key).toString());
            }
        }
        return builder.build().toString();
    }

    @NonNull
    private static String read(@Nullable InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
        }
        // Trimming makes a whitespace-only reply count as empty, so a 204 with a blank body gives
        // a null result.
        return out.toString("UTF-8").trim();
    }

    /**
     * A 2xx answer goes to onSuccess (an empty or "null" body as null); any other answer is read as
     * {"error": code name, "message": text}.
     */
    private static void onResponse(@Nullable OnCompleteListener listener, int status, @NonNull String body) {
        try {
            if (status >= 200 && status < 300) {
                deliver(listener, body.isEmpty() || body.equals("null") ? null : new JSONObject(body), null);
            } else {
                // A non-2xx reply that is not a JSON object, such as an empty body or an HTML
                // page, throws here and becomes JSON_RESPONSE.
                JSONObject error = new JSONObject(body);
                // optString gives "" when "error" is absent, which maps to UNKNOWN. For example,
                // 401 with {"error":"USER_NOT_AUTHED"} gives USER_NOT_AUTHED with the message
                // "USER_NOT_AUTHED".
                PaletteApiError.Code code = PaletteApiError.Code.fromString(error.optString("error"));
                deliver(listener, null, new PaletteApiError(code, error.optString("message", code.name())));
            }
        } catch (JSONException e) {
            deliver(listener, null, new PaletteApiError(PaletteApiError.Code.JSON_RESPONSE));
        }
    }

    private static void deliver(@Nullable final OnCompleteListener listener, @Nullable final JSONObject result,
                                @Nullable final PaletteApiError error) {
        // With no listener the reply is still fetched and then dropped.
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFailure(error);
                    return;
                }
                try {
                    listener.onSuccess(result);
                } catch (JSONException e) {
                    listener.onFailure(new PaletteApiError(PaletteApiError.Code.JSON_RESPONSE));
                }
            }
        });
    }
}
