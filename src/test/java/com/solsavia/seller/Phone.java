/*
 * Simulates the device around MainActivity for tests. The constructor sets up networking,
 * keystore, target activities and a default world, starts the activity, and begins a daemon thread
 * that copies printer socket output into printed. world() then changes Bluetooth, permissions,
 * fingerprint, speech, installed apps, or restarts the activity between calls. call() posts a
 * message to the bridge and polls the last evaluated JavaScript for its callback id, answering
 * prompts while it waits; ok and refused wrap it.
 */
package com.solsavia.seller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import androidx.test.platform.app.InstrumentationRegistry;
import com.getcapacitor.MessageHandler;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app: starts MainActivity as Android does, sets what the world does (a
 * {"world": …} line of the start), and acts as the web app, calling the plugins through Capacitor's
 * MessageHandler as its JavaScript does.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Reader threads write here and takePrinted resets it, both while locked on this object.
   */
  final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * Counter behind the callback ids, so each call waits for its own answer.
   */
  private int callbacks;
  /**
   * Whether a permission prompt grants; it stays as set until a world line changes it.
   */
  private boolean grantOnPrompt = true;
  /**
   * Text the speech recognizer returns; null makes it cancel.
   */
  private String heard;
  /**
   * Sockets that already have a reader thread, so a socket seen on later polls isn't read twice.
   */
  private final Set<BluetoothSocket> drained = new HashSet<>();

  /**
   * The newest Phone. drainPrinter loops only while its own Phone is current, so building a new
   * Phone ends the older one's loop.
   */
  private static volatile Phone current;

  Phone() throws Exception {
    current = this;
    network();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // With checking on, starting an activity that no installed component handles fails, which is
    // why the targets below are installed.
    shadowOf(app).checkActivities(true);
    install("com.android.settings", "android.settings.BLUETOOTH_SETTINGS", null);
    install("android", Intent.ACTION_CHOOSER, null);
    install("com.android.speech", RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
    install(app.getPackageManager().getPermissionControllerPackageName(), PackageManager.ACTION_REQUEST_PERMISSIONS, null);
    // Each Robolectric test has new app folders, which FileProvider's static cache of paths outlives.
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    // The boot count starts at 1 so that a restart:true world line can raise it.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    world(new JSONObject("{bluetooth: true, fingerprint: false, touchMatches: true}"));
    start();
    // A daemon thread never keeps the JVM alive after the tests.
    Thread printer = new Thread(this::drainPrinter);
    printer.setDaemon(true);
    printer.start();
  }

  /** The seller API stand-in, reached through Android's own HTTP stack as on a phone (the JDK's can't read a 401 answer to a POST). */
  static void network() throws Exception {
    FakeAndroidKeyStore.install();
    SellerApiStub.start();
    try {
      // The factory can be set only once per JVM; a second call throws an Error, caught below.
      java.net.URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
    } catch (Error alreadySet) {
      // Set by an earlier test of this run.
    }
  }

  private void start() throws Exception {
    // setup() creates, starts, resumes and shows the activity, and it runs on the main thread.
    InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> controller = Robolectric.buildActivity(MainActivity.class).setup());
    activity = controller.get();
  }

  private void install(String pkg, String action, String type) throws Exception {
    // A component named pkg + ".Target" gives the package one activity that resolves the action.
    ComponentName component = new ComponentName(pkg, pkg + ".Target");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(action);
    // With a MIME type the filter also takes ACTION_SEND_MULTIPLE and that data type; without one
    // it matches the action alone.
    if (type != null) {
      filter.addAction(Intent.ACTION_SEND_MULTIPLE);
      filter.addDataType(type);
    }
    // Implicit intents passed to startActivity resolve only to filters with CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  /** Sets what the world does before the next calls; see the README for the keys. */
  void world(JSONObject world) throws Exception {
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    if (world.has("bluetooth")) shadowOf(adapter).setEnabled(world.getBoolean("bluetooth"));
    if (world.has("devices")) {
      // A devices list replaces the whole bonded set rather than adding to it.
      Set<BluetoothDevice> bonded = new HashSet<>();
      JSONArray devices = world.getJSONArray("devices");
      for (int i = 0; i < devices.length(); i++) {
        JSONObject item = devices.getJSONObject(i);
        BluetoothDevice device = adapter.getRemoteDevice(item.getString("address"));
        shadowOf(device).setName(item.optString("name", null));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // classic, le and dual map to 1, 2 and 3; an unknown type gives indexOf -1 + 1 = 0.
        shadowOf(device).setType(List.of("classic", "le", "dual").indexOf(item.optString("type", "classic")) + 1);
        bonded.add(device);
      }
      shadowOf(adapter).setBondedDevices(bonded);
    }
    if (world.has("connect")) {
      // connect grants or denies BLUETOOTH_CONNECT directly, with no prompt.
      if (world.getBoolean("connect")) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
      else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }
    // Keys left out keep their previous value, here and for touchMatches below.
    grantOnPrompt = world.optBoolean("grantOnPrompt", grantOnPrompt);
    if (world.has("fingerprint")) {
      ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
      sensor.setCanAuthenticate(world.getBoolean("fingerprint"));
      sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    FingerprintSensor.nextTouchMatches = world.optBoolean("touchMatches", FingerprintSensor.nextTouchMatches);
    // hears: null is stored as null rather than a string, so the recognizer cancels.
    if (world.has("hears")) heard = world.isNull("hears") ? null : world.getString("hears");
    if (world.has("apps")) {
      // The two com.whatsapp packages are removed first, so the list given becomes exactly the set
      // of these share targets.
      for (String pkg : new String[] {"com.whatsapp", "com.whatsapp.w4b"}) shadowOf(app.getPackageManager()).removePackage(pkg);
      JSONArray apps = world.getJSONArray("apps");
      for (int i = 0; i < apps.length(); i++) install(apps.getString(i), Intent.ACTION_SEND, "image/png");
    }
    if (world.has("restart")) {
      // Restart tears down the activity. Only restart:true raises the boot count, so false acts as
      // a relaunch within the same boot.
      InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> controller.pause().stop().destroy());
      if (world.getBoolean("restart")) Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT) + 1);
      start();
    }
  }

  /** One plugin call as the web app makes it; answers the object handed to window.Capacitor.fromNative. */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    // Example: the third call of this Phone gets the id cb-3.
    String id = "cb-" + ++callbacks;
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    MessageHandler bridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    // Polls every 20 ms for up to 60 seconds.
    for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
      String js = web.getLastEvaluatedJavascript();
      // The answer is the JSON between the first '(' and the last ')' of the evaluated script.
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      // Prompts are answered on the main thread at each poll, since the call may wait on an
      // activity result.
      InstrumentationRegistry.getInstrumentation().runOnMainSync(this::answerPrompts);
    }
    throw new AssertionError("no answer to " + method);
  }

  /** The data of a call that must succeed (options in lenient JSON). */
  JSONObject ok(String plugin, String method, String options) throws Exception {
    JSONObject answer = call(plugin, method, new JSONObject(options));
    if (!answer.getBoolean("success")) throw new AssertionError(method + ": " + answer);
    // A success without data gives an empty object rather than null.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The code of a call that must be refused. */
  String refused(String plugin, String method, String options) throws Exception {
    JSONObject answer = call(plugin, method, new JSONObject(options));
    if (answer.getBoolean("success")) throw new AssertionError(method + " succeeded: " + answer);
    // The error's message field holds the refusal code, such as INVALID_DEVICE.
    return answer.getJSONObject("error").getString("message");
  }

  /** The permission prompt and the speech recognizer answer as the world was set. */
  private void answerPrompts() {
    // Takes one pending activity started for a result per poll; none means there is nothing to
    // answer.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    if (started == null) return;
    Intent answer = new Intent();
    int code = Activity.RESULT_OK;
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
      String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      // results start as zeros, which equal PERMISSION_GRANTED, so only a refusal needs filling.
      int[] results = new int[names.length];
      if (grantOnPrompt) shadowOf(app).grantPermissions(names);
      else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    } else if (heard == null) {
      code = Activity.RESULT_CANCELED;
    } else {
      answer.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(heard)));
    }
    shadowOf(activity).receiveResult(started.intent, code, answer);
  }

  /** Takes the bytes that reached the printer since the last take. */
  byte[] takePrinted() {
    // The lock keeps a reader thread from writing between the copy and the reset.
    synchronized (printed) {
      byte[] bytes = printed.toByteArray();
      printed.reset();
      return bytes;
    }
  }

  /** Intents of the activities started since the last take. */
  List<Intent> takeStarted() {
    List<Intent> intents = new ArrayList<>();
    // Drains Robolectric's queue of started activities, so each intent is returned once.
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) intents.add(intent);
    return intents;
  }

  /** Reads each printer socket that the app opens, as the printer would. */
  private void drainPrinter() {
    try {
      Field field = SolsaviaPrinterPlugin.class.getDeclaredField("activeSocket");
      field.setAccessible(true);
      while (current == this) {
        // The bridge or plugin may be absent before setup or during a restart, which gives null.
        BluetoothSocket socket = activity.getBridge() == null || activity.getBridge().getPlugin("SolsaviaPrinter") == null ? null : (BluetoothSocket) field.get(activity.getBridge().getPlugin("SolsaviaPrinter").getInstance());
        if (socket != null && drained.add(socket)) {
          // The shadow socket's sink yields what the app writes. One reader thread per socket
          // copies it until the stream ends or fails.
          InputStream sink = shadowOf(socket).getOutputStreamSink();
          Thread reader = new Thread(() -> {
            byte[] chunk = new byte[1024];
            try {
              for (int count; (count = sink.read(chunk)) != -1;) synchronized (printed) { printed.write(chunk, 0, count); }
            } catch (Exception closed) {
              // The socket was closed.
            }
          });
          reader.setDaemon(true);
          reader.start();
        }
        Thread.sleep(10);
      }
    } catch (Exception stopped) {
      // The test or the start is over.
    }
  }
}
