/*
 * Wraps each portal endpoint in a static method that builds the path, the optional bearer token
 * and the optional JSON body, then hands them to call. call runs one HTTP exchange on a new thread
 * and reduces it to three values: a parsed JSON object, the HTTP status and an error message. The
 * callback is then posted to the main looper, so callers may touch views from it. The base address
 * is read from a system property on every request, which is how the tests point the app at a local
 * server.
 */
package com.ixbetro.medicalbenefits;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The portal's HTTP API (see the portal contract); every call runs on a background thread and calls back on the main thread. */
final class NativeApi {
  /**
   * json is non-null only for a 2xx reply whose body parses as JSON. error is null on any 2xx
   * reply. status is 0 when no reply arrived.
   */
  interface Callback { void done(JSONObject json, int status, String error); }

  private NativeApi() {}

  /**
   * No token is sent here, because this exchange is what yields the token.
   */
  static void exchangeCode(String code, String device, Callback callback) {
    JSONObject body = new JSONObject();
    try { body.put("code", code).put("device", device); } catch (Exception ignored) {}
    call("POST", "/api/native/exchange", null, body, callback);
  }

  static void getApp(String token, String owner, Callback callback) {
    // A null owner is encoded as an empty value. The tests show that an empty owner returns the
    // token holder's own data.
    call("GET", "/api/native/app?owner=" + encode(owner), token, null, callback);
  }

  static void postApp(String token, JSONObject body, Callback callback) {
    call("POST", "/api/native/app", token, body, callback);
  }

  static void searchMedicines(String token, String scopeEmail, String query, Callback callback) {
    call("GET", "/api/native/medicines?scopeEmail=" + encode(scopeEmail) + "&q=" + encode(query), token, null, callback);
  }

  static void logout(String token, Callback callback) {
    // An empty object is sent so that the POST carries a body and a JSON Content-Type.
    call("POST", "/api/native/logout", token, new JSONObject(), callback);
  }

  private static String encode(String value) {
    // Null becomes "" so the parameter is still sent. For example, "folic acid" is sent as
    // "folic+acid".
    try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
    catch (UnsupportedEncodingException impossible) { throw new IllegalStateException(impossible); }
  }

  private static void call(String method, String path, String token, JSONObject body, Callback callback) {
    new Thread(() -> {
      JSONObject json = null; int status = 0; String error = null;
      try {
        // The property is read per call, so changing it takes effect on the next request.
        String base = System.getProperty("medicalbenefits.portal", "https://www.medical-portal.example/medical");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
          // setDoOutput must come before getOutputStream, and the body must be written before
          // getResponseCode sends the request.
          connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        status = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so the error stream is read
        // instead. That stream can be null, hence the check below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) try (InputStream stream = in) {
          byte[] buffer = new byte[8192];
          for (int read; (read = stream.read(buffer)) > 0; ) text.write(buffer, 0, read);
        }
        // An empty or non-JSON body leaves json null instead of failing the call.
        try { json = new JSONObject(text.toString("UTF-8")); } catch (Exception notJson) { json = null; }
        if (status < 200 || status >= 300) {
          // The portal's own "error" text wins. Without it the message names the status, as in
          // "The portal answered with status 503.". Statuses from 300 to 399 also land here.
          error = json == null || json.optString("error").isEmpty() ? "The portal answered with status " + status + "." : json.optString("error");
          json = null;
        }
        connection.disconnect();
      } catch (Exception exception) {
        // Timeouts, refused connections and bad addresses all collapse into status 0 with one
        // fixed message.
        json = null; status = 0; error = "The medical portal could not be reached. Check the connection and try again.";
      }
      // The lambda below needs effectively final copies of the three results.
      JSONObject result = json; int code = status; String message = error;
      new Handler(Looper.getMainLooper()).post(() -> callback.done(result, code, message));
    }).start();
  }
}
