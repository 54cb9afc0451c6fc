/*
 * Replays a file of JSON lines against a Phone. A line with "world" changes the simulated
 * surroundings; any other line makes one plugin call and prints its outcome. After each call it
 * prints the printer bytes, the started activities with their shared files and the seller API
 * requests served. Each of these is cleared, so every line reports only its own effects.
 */
package com.solsavia.seller;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start: runs the app and acts as its web app, one plugin call or world setting for each line
 * of the file named by -Dcalls (mvn -q test -Dtest=AppStart -Dcalls=FILE), printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void run() throws Exception {
    Phone phone = new Phone();
    // The stub's request log is static and may hold requests from earlier tests, so it is emptied
    // before the first line.
    SellerApiStub.served.clear();
    List<JSONObject> answers = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      JSONObject input = new JSONObject(line);
      if (input.has("world")) {
        phone.world(input.getJSONObject("world"));
        System.out.println("world " + input.getJSONObject("world"));
        continue;
      }
      JSONObject options = input.optJSONObject("options") == null ? new JSONObject() : input.getJSONObject("options");
      // A value "$a.b.0.c" is taken from the newest answer whose data holds that path, as the web app uses its answers.
      List<String> keys = new ArrayList<>();
      options.keys().forEachRemaining(keys::add);
      for (String key : keys) {
        if (!(options.get(key) instanceof String) || !options.getString(key).startsWith("$")) continue;
        // Example: "$tickets.1.id" becomes the steps tickets, 1, id, and a number step indexes an
        // array. A non-numeric step that reaches an array throws NumberFormatException.
        String[] path = options.getString(key).substring(1).split("\\.");
        for (int i = answers.size() - 1; i >= 0; i--) {
          Object value = answers.get(i);
          for (String step : path)
            value = value instanceof JSONObject ? ((JSONObject) value).opt(step) : value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(step)) : null;
          // When no answer holds the path, the option keeps its "$…" string unchanged.
          if (value != null) {
            options.put(key, value);
            break;
          }
        }
      }
      JSONObject answer = phone.call(input.getString("pluginId"), input.getString("methodName"), options);
      // Only answers carrying a data object join the history that "$" references search.
      if (answer.optJSONObject("data") != null) answers.add(answer.getJSONObject("data"));
      System.out.println(input.getString("pluginId") + "." + input.getString("methodName") + " -> " + (answer.getBoolean("success") ? "success " + answer.optJSONObject("data") : "error " + answer.getJSONObject("error").optString("message")));
      StringBuilder bytes = new StringBuilder();
      // Printable ASCII shows as itself and every other byte as \xNN, so ESC shows as \x1B.
      for (byte item : phone.takePrinted()) bytes.append(item >= 0x20 && item < 0x7f ? String.valueOf((char) item) : String.format("\\x%02X", item & 0xff));
      if (bytes.length() > 0) System.out.println("  printer: " + bytes);
      for (Intent intent : phone.takeStarted()) {
        // A chooser carries the real intent in EXTRA_INTENT, so package, type and streams are read
        // from that inner intent.
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        List<Uri> streams = new ArrayList<>();
        if (shown.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) for (Parcelable uri : shown.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) streams.add((Uri) uri);
        else if (shown.getParcelableExtra(Intent.EXTRA_STREAM) != null) streams.add(shown.getParcelableExtra(Intent.EXTRA_STREAM));
        System.out.println("  activity: " + intent.getAction() + (shown != intent ? " of " + shown.getAction() : "") + " package=" + shown.getPackage() + " type=" + shown.getType()
            + (shown.hasExtra("android.speech.extra.LANGUAGE") ? " language=" + shown.getStringExtra("android.speech.extra.LANGUAGE") : "") + (streams.isEmpty() ? "" : " streams=" + streams));
        for (Uri uri : streams)
          try (InputStream file = phone.activity.getContentResolver().openInputStream(uri)) {
            byte[] content = file.readAllBytes();
            // PNG is recognised by signature bytes 1 to 3. Width and height are then read as
            // big-endian ints at offsets 16 and 20, inside the IHDR chunk.
            boolean png = content.length > 24 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G';
            System.out.println("  shared: " + uri.getLastPathSegment() + " " + content.length + " bytes" + (png ? " PNG " + ByteBuffer.wrap(content, 16, 8).getInt() + "x" + ByteBuffer.wrap(content, 20, 4).getInt() : ""));
          }
      }
      // The list is locked while it is printed and cleared, so no thread that also locks it can
      // add a request between the two.
      synchronized (SellerApiStub.served) {
        for (String request : SellerApiStub.served) System.out.println("  api: " + request);
        SellerApiStub.served.clear();
      }
    }
  }
}
