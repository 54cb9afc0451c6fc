/*
 * Sends JSON requests to one fixed backend host over HttpURLConnection and reports failures as
 * ApiException codes. request checks the method and path against SellerApiPolicy, and biometric
 * allows only three operations; both then go through transport. transport attaches the WebView's
 * cookies and an optional boot header, streams POST bodies with a fixed length and rejects
 * redirects. On a 2xx status it copies Set-Cookie headers back into the WebView CookieManager
 * through SessionCookieCommit before it reads the body. Bodies are capped near 2 MB, and error
 * responses pass on the backend's "error" field only when it looks like an uppercase code.
 */
package com.solsavia.seller;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SellerApiClient {
  /**
   * The message and the code hold the same string, so callers can read either one.
   */
  static final class ApiException extends Exception { final String code; ApiException(String c) { super(c); code = c; } }

  String request(String method, String path, String body) throws Exception {
    // A denied method and path throws FORBIDDEN before any connection is opened.
    if (!SellerApiPolicy.allowed(method, path)) throw new ApiException("FORBIDDEN");
    return transport(method, path, body);
  }

  /**
   * Does not consult SellerApiPolicy; this allow-list of three names is the only check, and the
   * request is always a POST to auth/biometric/ plus the operation.
   */
  String biometric(String operation, String body) throws Exception {
    if (!operation.equals("enroll") && !operation.equals("login") && !operation.equals("revoke"))
      throw new ApiException("FORBIDDEN");
    return transport("POST", "auth/biometric/" + operation, body);
  }

  private String transport(String method, String path, String body) throws Exception {
    // The limit counts UTF-8 bytes, not characters: 256 * 1024 = 262144, so 100,000 three-byte
    // characters (300,000 bytes) are rejected.
    if (body != null && body.getBytes(StandardCharsets.UTF_8).length > 256 * 1024)
      throw new ApiException("INVALID_INPUT");
    HttpURLConnection connection = (HttpURLConnection) new URL("https://api.seller.example/" + path).openConnection();
    // With redirects off, a 3xx status reaches the check below instead of being followed.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(60_000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Origin", "https://seller.example");
    String boot = AppBootSession.header();
    if (boot != null) connection.setRequestProperty("X-Solsavia-Boot", boot);
    connection.setRequestProperty("User-Agent", "SELLER-Android/0.3.0");
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie("https://api.seller.example/");
    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
    try {
      if ("POST".equals(method)) {
        // A POST with a null body sends the empty JSON object.
        final byte[] encoded = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // A fixed length must be set before getOutputStream, and it must match the bytes written.
        connection.setFixedLengthStreamingMode(encoded.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
      }
      // This call sends the request and waits for the status line.
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new ApiException("BACKEND_REDIRECT_REJECTED");
      if (status >= 200 && status < 300) {
        List<String> cookieUpdates = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          // Matching is case-insensitive, and the null key that the status line may have simply
          // fails the comparison.
          if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookieUpdates.addAll(header.getValue());
        }
        // Cookies must be written on the main thread; wait for every write before continuing.
        Handler ui = new Handler(Looper.getMainLooper());
        // Each Set-Cookie value is posted to the main looper and reports back through done. The
        // commit waits at most 15 seconds and flushes only when every write succeeded.
        boolean committed = SessionCookieCommit.commit(
          cookieUpdates,
          (setCookie, done) -> {
            // Handler.post returns false if the message is not queued; reporting false then means
            // the commit does not wait out the full timeout for a write that never runs.
            if (!ui.post(() -> {
              try {
                cookieManager.setCookie("https://api.seller.example/", setCookie, done::accept);
              } catch (RuntimeException failure) {
                done.accept(false);
              }
            })) done.accept(false);
          },
          cookieManager::flush,
          15_000L);
        if (!committed) throw new ApiException("SESSION_SETUP_INCOMPLETE");
      }
      String response;
      // Statuses of 400 and above have their body in the error stream, and any other status in the
      // input stream.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) throw new ApiException("BACKEND_UNAVAILABLE");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1;) {
          output.write(chunk, 0, count);
          // Checked after each chunk, so reading stops as soon as more than 2,000,000 bytes are
          // buffered.
          if (output.size() > 2_000_000) throw new ApiException("RESPONSE_TOO_LARGE");
        }
        byte[] bytes = output.toByteArray();
        if (bytes.length > 2_000_000) throw new ApiException("RESPONSE_TOO_LARGE");
        response = new String(bytes, StandardCharsets.UTF_8);
      }
      // Any non-2xx status that reaches this point fails, including codes below 200.
      if (status < 200 || status >= 300) {
        // Only codes of 1 to 80 uppercase letters or underscores pass through. Anything else,
        // a body that is not JSON included, becomes REQUEST_FAILED.
        String error;
        try { error = new JSONObject(response).optString("error", "REQUEST_FAILED"); }
        catch (JSONException notJson) { error = "REQUEST_FAILED"; }
        // For example, {"error":"OUT_OF_STOCK"} passes through, but "Out of stock" or a missing
        // field gives REQUEST_FAILED.
        throw new ApiException(error.matches("[A-Z_]{1,80}") ? error : "REQUEST_FAILED");
      }
      return response;
    } catch (SocketTimeoutException timeout) {
      // Covers both the 20-second connect timeout and the 60-second read timeout.
      throw new ApiException("SERVER_REQUEST_TIMEOUT");
    } finally {
      // Runs on every path, including thrown exceptions.
      connection.disconnect();
    }
  }
}
