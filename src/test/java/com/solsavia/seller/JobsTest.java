package com.solsavia.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.webkit.CookieManager;
import androidx.test.platform.app.InstrumentationRegistry;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** One test a job of ../shared/jobs.md, through MainActivity and the bridge as the web app calls it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
  static final String PRINTER = "{address: '00:11:22:33:44:55'";
  static final String SALE = "{method: 'POST', path: 'tickets/batch?receipt=1', body: {draws: [{draw: 'New York Midday', plays: ["
      + "{game: 'BORLETTE', option: 'STRAIGHT', selection: '12', stakeMinor: '500', positions: ['1']}, {game: 'MARRIAGE', option: 'STRAIGHT', selection: '12x34', stakeMinor: '250'}]},"
      + "{draw: 'Florida Night', plays: [{game: 'LOTTO3', option: 'STRAIGHT', selection: '123', stakeMinor: '100'}]}]}}";

  static Phone printerReady() throws Exception {
    Phone phone = new Phone();
    phone.world(new JSONObject("{devices: [{address: '00:11:22:33:44:55', name: 'PT-280'}], connect: true}"));
    return phone;
  }

  /** Signs in as marie and sells a two-draw batch with its receipt. */
  static JSONObject sell(Phone phone) throws Exception {
    phone.ok("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'auth/login', body: {username: 'marie', password: 'lakay-2026'}}");
    return phone.ok("SolsaviaPrinter", "sellerRequest", SALE).getJSONObject("data");
  }

  /** A phone with a fingerprint, signed in as marie and enrolled for fingerprint login. */
  static Phone enrolled() throws Exception {
    Phone phone = new Phone();
    phone.world(new JSONObject("{fingerprint: true}"));
    sell(phone);
    phone.ok("BiometricLogin", "enroll", "{}");
    return phone;
  }

  static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  @Test
  public void start() throws Exception {
    Phone phone = new Phone();
    assertNotNull(AppBootSession.header());
    for (String plugin : new String[] {"SolsaviaPrinter", "BiometricLogin", "SpeechInput"}) assertNotNull(phone.activity.getBridge().getPlugin(plugin));
    assertTrue(phone.activity.getBridge().getWebView().getUrl().startsWith("https://localhost"));
    // Every plugin call is refused unless the WebView shows https://localhost.
    InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> phone.activity.getBridge().getWebView().loadUrl("https://localhost:8443/"));
    assertEquals("LOCAL_APP_REQUIRED", phone.refused("SolsaviaPrinter", "openSettings", "{}"));
    assertEquals("LOCAL_APP_REQUIRED", phone.refused("BiometricLogin", "status", "{}"));
    assertEquals("LOCAL_APP_REQUIRED", phone.refused("SpeechInput", "listen", "{}"));
  }

  @Test
  public void newBootDropsTheSessionAndTheFingerprintLogin() throws Exception {
    Phone phone = new Phone();
    phone.ok("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'auth/login', body: {username: 'john', password: 'brooklyn-7'}}");
    String cookie = CookieManager.getInstance().getCookie("https://api.seller.example/"), secret = AppBootSession.header();
    phone.app.getSharedPreferences("biometric-login", 0).edit().putString("ciphertext", "sealed").commit();
    phone.world(new JSONObject("{restart: false}"));
    assertEquals(cookie, CookieManager.getInstance().getCookie("https://api.seller.example/"));
    assertTrue(phone.app.getSharedPreferences("biometric-login", 0).contains("ciphertext"));
    assertEquals(secret, AppBootSession.header());
    phone.world(new JSONObject("{restart: true}"));
    assertFalse(String.valueOf(CookieManager.getInstance().getCookie("https://api.seller.example/")).contains(cookie.split("=")[1]));
    assertFalse(phone.app.getSharedPreferences("biometric-login", 0).contains("ciphertext"));
    assertNotEquals(secret, AppBootSession.header());
    assertNotNull(AppBootSession.header());
  }

  @Test
  public void pairedPrinters() throws Exception {
    Phone phone = new Phone();
    phone.world(new JSONObject("{devices: [{address: '00:11:22:33:44:55', name: 'PT-280'}, {address: '00:11:22:33:44:66', type: 'le'}, {address: '00:11:22:33:44:77', type: 'dual'}]}"));
    phone.world(new JSONObject("{grantOnPrompt: false}"));
    assertEquals("BLUETOOTH_PERMISSION_DENIED", phone.refused("SolsaviaPrinter", "pairedPrinters", "{}"));
    phone.world(new JSONObject("{grantOnPrompt: true}"));
    JSONObject listed = phone.ok("SolsaviaPrinter", "pairedPrinters", "{}");
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, phone.takeStarted().get(1).getAction());
    assertEquals(2, listed.getJSONArray("devices").length());
    assertTrue(listed.toString(), listed.toString().contains("{\"address\":\"00:11:22:33:44:55\",\"name\":\"PT-280\"}"));
    assertTrue(listed.toString(), listed.toString().contains("{\"address\":\"00:11:22:33:44:77\",\"name\":\"Bluetooth\"}"));
  }

  @Test
  public void preparePrinterAndPrinterStatus() throws Exception {
    Phone phone = printerReady();
    assertFalse(phone.ok("SolsaviaPrinter", "printerStatus", PRINTER + "}").getBoolean("connected"));
    phone.ok("SolsaviaPrinter", "preparePrinter", PRINTER + "}");
    assertTrue(phone.ok("SolsaviaPrinter", "printerStatus", PRINTER + "}").getBoolean("connected"));
    assertFalse(phone.ok("SolsaviaPrinter", "printerStatus", "{address: '00:11:22:33:44:66'}").getBoolean("connected"));
    assertEquals("INVALID_DEVICE", phone.refused("SolsaviaPrinter", "preparePrinter", "{address: 'printer'}"));
  }

  @Test
  public void printTest() throws Exception {
    Phone phone = printerReady();
    phone.ok("SolsaviaPrinter", "printTest", PRINTER + ", width: 50}");
    assertArrayEquals(PrinterTestReceipt.bytes(50), phone.takePrinted());
    assertEquals("INVALID_PAPER_WIDTH", phone.refused("SolsaviaPrinter", "printTest", PRINTER + ", width: 60}"));
  }

  @Test
  public void openSettings() throws Exception {
    Phone phone = new Phone();
    phone.ok("SolsaviaPrinter", "openSettings", "{}");
    assertEquals("android.settings.BLUETOOTH_SETTINGS", phone.takeStarted().get(0).getAction());
  }

  @Test
  public void sellerRequest() throws Exception {
    Phone phone = new Phone();
    assertEquals("INVALID_CREDENTIALS", phone.refused("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'auth/login', body: {username: 'marie', password: 'wrong'}}"));
    JSONObject sold = sell(phone);
    assertEquals(2, sold.getJSONArray("tickets").length());
    assertEquals("850", sold.getJSONObject("receipt").getString("total"));
    assertTrue(CookieManager.getInstance().getCookie("https://api.seller.example/").startsWith("__Host-borlette_session="));
    JSONObject validated = phone.ok("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'tickets/validate', body: {ticketNumber: '" + sold.getString("ticketNumber") + "'}}");
    assertEquals("VALIDATED", validated.getJSONObject("data").getJSONArray("tickets").getJSONObject(1).getString("status"));
  }

  @Test
  public void previewReceipt() throws Exception {
    Phone phone = new Phone();
    String id = sell(phone).getJSONArray("tickets").getJSONObject(1).getString("id");
    JSONObject preview = phone.ok("SolsaviaPrinter", "previewReceipt", "{id: '" + id + "'}");
    assertTrue(preview.getString("text"), preview.getString("text").startsWith("** KOPI **\nBOLET MARIE\nPetion-Ville\n"));
    assertTrue(preview.getString("text"), preview.getString("text").contains("\nTOTAL 8.50 HTG\nSA SE YON KOPI\n"));
    assertEquals(64, preview.getString("hash").length());
    assertEquals("FORBIDDEN", phone.refused("SolsaviaPrinter", "previewReceipt", "{id: '../reports/2026-01-01'}"));
  }

  @Test
  public void printReceipt() throws Exception {
    Phone phone = printerReady();
    String id = sell(phone).getJSONArray("tickets").getJSONObject(0).getString("id");
    String hash = phone.ok("SolsaviaPrinter", "previewReceipt", "{id: '" + id + "'}").getString("hash");
    assertEquals("PT280_REQUIRES_58MM", phone.refused("SolsaviaPrinter", "printReceipt", PRINTER + ", id: '" + id + "', hash: '" + hash + "', width: 80, original: true}"));
    assertEquals("RECEIPT_CHANGED", phone.refused("SolsaviaPrinter", "printReceipt", PRINTER + ", id: '" + id + "', hash: '" + hash.replace('a', 'b') + "0', width: 58}"));
    phone.ok("SolsaviaPrinter", "printReceipt", PRINTER + ", id: '" + id + "', hash: '" + hash + "', width: 58, original: true}");
    String printed = text(phone.takePrinted());
    assertTrue(printed, printed.startsWith("\u001b@\u001bM\u0000** ORIJINAL **\n\u001dv0\u0000"));
    assertTrue(printed, printed.contains("\u001bE\u0001TOTAL 8.50 HTG\n\u001bE\u0000"));
    // The first print of a ticket asked as original is the original, every later one a copy.
    phone.ok("SolsaviaPrinter", "printReceipt", PRINTER + ", id: '" + id + "', hash: '" + hash + "', width: 58, original: true}");
    assertTrue(text(phone.takePrinted()).contains("** KOPI **"));
  }

  @Test
  public void printValidatedReceipt() throws Exception {
    Phone phone = printerReady();
    String id = sell(phone).getJSONArray("tickets").getJSONObject(0).getString("id");
    SellerApiStub.served.clear();
    assertEquals("PT280_REQUIRES_58MM", phone.refused("SolsaviaPrinter", "printValidatedReceipt", PRINTER + ", id: '" + id + "', width: 50}"));
    phone.ok("SolsaviaPrinter", "printValidatedReceipt", PRINTER + ", id: '" + id + "', width: 58, original: true}");
    assertTrue(text(phone.takePrinted()).contains("** ORIJINAL **"));
    assertTrue(SellerApiStub.served.isEmpty());
    phone.ok("SolsaviaPrinter", "printValidatedReceipt", PRINTER + ", id: '" + id + "', width: 58}");
    assertTrue(text(phone.takePrinted()).contains("** KOPI **"));
    assertEquals("GET seller/tickets/" + id + "/receipt 200", SellerApiStub.served.get(0));
  }

  @Test
  public void shareReceipt() throws Exception {
    Phone phone = new Phone();
    String id = sell(phone).getJSONArray("tickets").getJSONObject(0).getString("id");
    phone.world(new JSONObject("{apps: []}"));
    assertEquals("WHATSAPP_NOT_INSTALLED", phone.refused("SolsaviaPrinter", "shareReceipt", "{id: '" + id + "'}"));
    phone.world(new JSONObject("{apps: ['com.whatsapp']}"));
    phone.ok("SolsaviaPrinter", "shareReceipt", "{id: '" + id + "'}");
    Intent shared = phone.takeStarted().get(0);
    assertEquals("com.whatsapp", shared.getPackage());
    Uri page = shared.getParcelableExtra(Intent.EXTRA_STREAM);
    byte[] png = phone.activity.getContentResolver().openInputStream(page).readAllBytes();
    assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    assertEquals("RECEIPT_UNAVAILABLE", phone.refused("SolsaviaPrinter", "shareReceipt", "{id: 'ticket-1'}"));
  }

  @Test
  public void previewReportAndPrintReport() throws Exception {
    Phone phone = printerReady();
    JSONObject receipt = sell(phone).getJSONObject("receipt");
    String day = SavedReceipt.text(receipt).split("\n")[6].substring(0, 10);
    JSONObject preview = phone.ok("SolsaviaPrinter", "previewReport", "{id: '" + day + "', language: 'es'}");
    assertTrue(preview.getString("text"), preview.getString("text").startsWith("REPORTE DE VENTAS\nBOLET MARIE\n" + day + "\n"));
    assertEquals("FORBIDDEN", phone.refused("SolsaviaPrinter", "previewReport", "{id: 'today'}"));
    assertEquals("PT280_REQUIRES_58MM", phone.refused("SolsaviaPrinter", "printReport", PRINTER + ", id: '" + day + "', language: 'es', hash: '" + preview.getString("hash") + "', width: 80}"));
    assertEquals("REPORT_CHANGED", phone.refused("SolsaviaPrinter", "printReport", PRINTER + ", id: '" + day + "', language: 'en', hash: '" + preview.getString("hash") + "', width: 58}"));
    phone.ok("SolsaviaPrinter", "printReport", PRINTER + ", id: '" + day + "', language: 'es', hash: '" + preview.getString("hash") + "', width: 58}");
    assertEquals("\u001b@\u001bM\u0000" + preview.getString("text") + "\n\n\n\n\n\n", text(phone.takePrinted()));
  }

  @Test
  public void shareReportImage() throws Exception {
    Phone phone = new Phone();
    String png = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAH0lEQVR42mP4TyFgGFwGMDAwEIVHDRg1gLYGDM3MBAClztFLxN5nTAAAAABJRU5ErkJggg==";
    phone.ok("SolsaviaPrinter", "shareReportImage", "{png: '" + png + "', channel: 'sms'}");
    Intent chooser = phone.takeStarted().get(0);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertArrayEquals(android.util.Base64.decode(png, 0), phone.activity.getContentResolver().openInputStream(image).readAllBytes());
    assertEquals("IMAGE_UNAVAILABLE", phone.refused("SolsaviaPrinter", "shareReportImage", "{png: ''}"));
  }

  @Test
  public void biometricStatusAndEnroll() throws Exception {
    Phone phone = new Phone();
    assertFalse(phone.ok("BiometricLogin", "status", "{}").getBoolean("available"));
    assertEquals("BIOMETRIC_UNAVAILABLE", phone.refused("BiometricLogin", "enroll", "{}"));
    phone.world(new JSONObject("{fingerprint: true, touchMatches: false}"));
    sell(phone);
    assertEquals("BIOMETRIC_CANCELLED", phone.refused("BiometricLogin", "enroll", "{}"));
    phone.world(new JSONObject("{touchMatches: true}"));
    phone.ok("BiometricLogin", "enroll", "{}");
    JSONObject status = phone.ok("BiometricLogin", "status", "{}");
    assertTrue(status.getBoolean("available") && status.getBoolean("enabled"));
  }

  @Test
  public void biometricLoginAndDisable() throws Exception {
    Phone phone = enrolled();
    phone.ok("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'auth/logout'}");
    phone.ok("BiometricLogin", "login", "{}");
    phone.ok("SolsaviaPrinter", "sellerRequest", SALE);
    phone.ok("BiometricLogin", "disable", "{}");
    assertFalse(phone.ok("BiometricLogin", "status", "{}").getBoolean("enabled"));
    assertEquals("BIOMETRIC_SETUP_REQUIRED", phone.refused("BiometricLogin", "login", "{}"));
    phone.ok("SolsaviaPrinter", "sellerRequest", "{method: 'POST', path: 'auth/logout'}");
    assertEquals("PASSWORD_SIGN_IN_REQUIRED", phone.refused("BiometricLogin", "disable", "{}"));
  }

  @Test
  public void biometricLoginWithARevokedCredentialDropsIt() throws Exception {
    Phone phone = enrolled();
    new SellerApiClient().biometric("revoke", "{}");
    assertEquals("BIOMETRIC_SIGN_IN_EXPIRED", phone.refused("BiometricLogin", "login", "{}"));
    assertFalse(phone.app.getSharedPreferences("biometric-login", 0).contains("ciphertext"));
  }

  @Test
  public void speechInput() throws Exception {
    Phone phone = new Phone();
    assertEquals("INVALID_LANGUAGE", phone.refused("SpeechInput", "listen", "{language: 'fr-FR'}"));
    phone.world(new JSONObject("{hears: 'de twa kat'}"));
    assertEquals("de twa kat", phone.ok("SpeechInput", "listen", "{language: 'es-ES'}").getString("text"));
    List<Intent> started = phone.takeStarted();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.get(0).getAction());
    assertEquals("es-ES", started.get(0).getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    phone.world(new JSONObject("{hears: null}"));
    assertEquals("SPEECH_NO_RESULT", phone.refused("SpeechInput", "listen", "{}"));
  }
}
