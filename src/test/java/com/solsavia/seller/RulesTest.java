package com.solsavia.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
  static final String RECEIPT = "{title: 'BOLET MARIE', receiptHeader: 'Petion-Ville', receiptLanguage: 'es', currency: 'USD', currencyLabel: 'US$', decimals: 2, ticketNumber: '100042', total: '1450', ticketConditions: 'Valid 90 days', sections: ["
      + "{status: 'VALIDATED', validatedAt: '2026-12-15T17:05:09.000Z', draw: 'New York Midday', scheduledDrawTime: '12:30', total: '1300', entries: ["
      + "{game: 'BORLETTE', option: 'STRAIGHT', selection: '12', stakeMinor: '500', positions: ['1', '2']}, {game: 'BORLETTE', option: 'STRAIGHT', selection: '34', stakeMinor: '250'}, {game: 'BORLETTE', option: 'STRAIGHT', selection: '56', stakeMinor: '100'},"
      + "{game: 'MARRIAGE', option: 'STRAIGHT', selection: '12x34', stakeMinor: '200'}, {game: 'LOTTO3', option: 'COMBO', selection: '123', stakeMinor: '100'}, {game: 'LOTTO4', option: 'FRONT_PAIR', selection: '1234', stakeMinor: '150'}]},"
      + "{status: 'VALIDATED', validatedAt: '2026-12-15T17:05:09.000Z', draw: 'Florida Night', scheduledDrawTime: '00:05', total: '150', entries: [{game: 'BORLETTE', option: 'STRAIGHT', selection: '99', stakeMinor: '150'}]}]}";

  @Test
  public void savedReceiptLaysOutOriginalsCopiesTablesAndDraws() throws Exception {
    JSONObject receipt = new JSONObject(RECEIPT);
    assertEquals("** ORIGINAL **\nBOLET MARIE\nPetion-Ville\nTicket Number\n100042\n2026-12-15 12:05:09\nAmerica/New_York\n"
        + "--------------------------------\nNew York AM\n12:30 PM (13.00 US$)\n--------------------------------\nJUGADA   MONTO JUGADA   MONTO\n"
        + "12 [1/2]   5.00 56         1.00 \n34         2.50 \n12-34      2.00 \n123B       1.00 \n1234S [FRONT_PAIR] 1.50\nSUBTOTAL 13.00\n"
        + "--------------------------------\nFlorida Night PM\n12:05 AM (1.50 US$)\n--------------------------------\n99         1.50 \nSUBTOTAL 1.50\n"
        + "--------------------------------\nTOTAL 14.50 US$\n--------------------------------\nValid 90 days\n", SavedReceipt.text(receipt, false));
    assertTrue(SavedReceipt.text(receipt).startsWith("** COPIA **\n"));
    assertTrue(SavedReceipt.text(receipt).contains("\nTOTAL 14.50 US$\nESTA ES UNA COPIA\n---"));
    receipt.put("receiptLanguage", "ht").put("currency", "HTG").remove("currencyLabel");
    assertTrue(SavedReceipt.text(receipt, false).startsWith("** ORIJINAL **\n"));
    assertTrue(SavedReceipt.text(receipt).contains("\nJWET    MONTAN JWET    MONTAN\n"));
    assertTrue(SavedReceipt.text(receipt).contains("\nTOTAL 14.50 HTG\nSA SE YON KOPI\n---"));
    receipt.remove("receiptLanguage");
    assertTrue(SavedReceipt.text(receipt).contains("\nPLAY     AMOUNT PLAY     AMOUNT\n"));
    assertTrue(SavedReceipt.text(receipt).contains("\nTHIS IS A COPY\nSA SE YON KOPI / ES UNA COPIA\n"));
    assertEquals("7:30 PM", SavedReceipt.drawTime("19:30"));
    assertEquals("", SavedReceipt.drawTime("25:00"));
    receipt.getJSONArray("sections").getJSONObject(1).put("draw", "Texas Morning").put("scheduledDrawTime", "");
    assertTrue(SavedReceipt.text(receipt).contains("\nTexas Morning\n(1.50 HTG)\n"));
    assertThrows(IllegalArgumentException.class, () -> SavedReceipt.text(new JSONObject(RECEIPT).put("total", "1451")));
    receipt.getJSONArray("sections").getJSONObject(1).put("total", "151");
    assertThrows(IllegalArgumentException.class, () -> SavedReceipt.text(receipt));
    receipt.getJSONArray("sections").getJSONObject(1).put("status", "VOID");
    assertEquals("TICKET_NOT_PRINTABLE", assertThrows(SellerApiClient.ApiException.class, () -> SavedReceipt.text(receipt)).code);
  }

  @Test
  public void savedReportLaysOutADayAndRefusesTotalsThatDoNotAddUp() throws Exception {
    JSONObject report = new JSONObject("{title: 'BOLET MARIE', day: '2026-12-15', currency: 'HTG', decimals: 2, draws: [{name: 'New York Midday', tickets: 3, total: '2250'}, {name: 'Florida Night', tickets: 1, total: '500'}], tickets: 4, total: '2750'}");
    assertEquals("RAPO VANT\nBOLET MARIE\n2026-12-15\n--------------------------------\nNew York Midday\nTIKE 3\nMONTAN 22.50 HTG\n"
        + "--------------------------------\nFlorida Night\nTIKE 1\nMONTAN 5.00 HTG\n--------------------------------\nTIKE 4\nTOTAL 27.50 HTG\n", SavedReport.text(report, "ht"));
    assertThrows(IllegalArgumentException.class, () -> SavedReport.text(new JSONObject(report.toString()).put("total", "2700"), "ht"));
    assertThrows(IllegalArgumentException.class, () -> SavedReport.text(new JSONObject(report.toString()).put("tickets", 5), "en"));
  }

  @Test
  public void receiptPrintJobResetsThePrinterAndEmphasizesTheTicketNumberAndTotal() throws Exception {
    String job = new String(ReceiptPrintJob.bytes(new JSONObject(RECEIPT), true), StandardCharsets.US_ASCII);
    assertTrue(job.startsWith("\u001b@\u001bM\u0000** COPIA **\n"));
    assertTrue(job.contains("\nTicket Number\n\u001bE\u0001100042\n\u001bE\u0000"));
    assertTrue(job.contains("\n\u001bE\u0001TOTAL 14.50 US$\n\u001bE\u0000"));
  }

  @Test
  public void receiptRasterCentersDarkPixelsOnTheDotLine() {
    byte[] image = ReceiptRaster.encode(4, 1, new int[] {0xff000000, 0x00000000, 0xff9f9f9f, 0xffa0a0a0});
    assertArrayEquals(new byte[] {0x1d, 'v', '0', 0, 48, 0, 1, 0}, java.util.Arrays.copyOf(image, 8));
    assertEquals(8 + 48, image.length);
    assertEquals((byte) 0x02, image[8 + 23]);
    assertEquals((byte) 0x80, image[8 + 24]);
    assertThrows(IllegalArgumentException.class, () -> ReceiptRaster.encode(129, 1, new int[129]));
    assertThrows(IllegalArgumentException.class, () -> ReceiptRaster.encode(2, 2, new int[3]));
  }

  @Test
  public void receiptTransportPacesChunksByLinesWithinItsBudget() throws Exception {
    byte[] data = new byte[300];
    data[5] = data[6] = data[7] = '\n';
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    List<Long> pauses = new ArrayList<>();
    ReceiptTransport.write(output, data, pauses::add);
    assertArrayEquals(data, output.toByteArray());
    assertEquals(List.of(300L, 100L, 100L, 2500L), pauses);
    assertEquals(2500 + 30_000 + 500, ReceiptTransport.timeoutMillis(data));
    Thread.currentThread().interrupt();
    assertThrows(InterruptedException.class, () -> ReceiptTransport.write(output, data, pauses::add));
    assertTrue(Thread.interrupted());
  }

  @Test
  public void printerConnectionReusesALiveLinkAndReconnectsOtherwise() throws Exception {
    List<String> events = new ArrayList<>();
    boolean[] alive = {true};
    AtomicInteger opened = new AtomicInteger();
    PrinterConnection<String> connection = new PrinterConnection<>(address -> address + "#" + opened.incrementAndGet(), new PrinterConnection.State<String>() {
      @Override public boolean connected(String link) { return alive[0]; }
      @Override public void close(String link) { events.add("closed " + link); }
    });
    assertEquals("A#1", connection.acquire("A"));
    assertEquals("A#1", connection.acquire("A"));
    assertTrue(connection.connected("A"));
    assertFalse(connection.connected("B"));
    alive[0] = false;
    assertEquals("A#2", connection.acquire("A"));
    alive[0] = true;
    assertEquals("B#3", connection.acquire("B"));
    connection.clear();
    assertFalse(connection.connected("B"));
    assertEquals(List.of("closed A#1", "closed A#2", "closed B#3"), events);
  }

  @Test
  public void sessionCookieCommitFlushesOnlyWhenAllAreAcceptedInTime() throws Exception {
    AtomicInteger flushes = new AtomicInteger();
    assertTrue(SessionCookieCommit.commit(List.of("a=1", "b=2"), (cookie, done) -> { done.accept(true); done.accept(false); }, flushes::incrementAndGet, 1000));
    assertEquals(1, flushes.get());
    assertFalse(SessionCookieCommit.commit(List.of("a=1", "b=2"), (cookie, done) -> done.accept(cookie.startsWith("a")), flushes::incrementAndGet, 1000));
    assertFalse(SessionCookieCommit.commit(List.of("a=1"), (cookie, done) -> { throw new IllegalStateException(); }, flushes::incrementAndGet, 1000));
    assertFalse(SessionCookieCommit.commit(List.of("a=1"), (cookie, done) -> { }, flushes::incrementAndGet, 50));
    assertTrue(SessionCookieCommit.commit(List.of(), (cookie, done) -> { }, flushes::incrementAndGet, 50));
    assertEquals(1, flushes.get());
  }

  @Test
  public void validatedReceiptCacheGivesOneTakeWithin15Seconds() {
    ValidatedReceiptCache cache = new ValidatedReceiptCache();
    cache.put("t1", "receipt", 1000);
    assertNull(cache.take("t2", 2000));
    assertEquals("receipt", cache.take("t1", 15_999));
    assertNull(cache.take("t1", 16_000));
    cache.put("t1", "receipt", 1000);
    assertNull(cache.take("t1", 16_000));
    cache.put("t1", "receipt", 1000);
    assertNull(cache.take("t1", 999));
    assertNull(cache.take("t1", 1000));
  }

  @Test
  public void uiPluginCallTurnsEachFailureIntoARejectCode() {
    List<String> codes = new ArrayList<>();
    boolean[] ran = {false};
    UiPluginCall.execute(Runnable::run, () -> false, () -> ran[0] = true, codes::add);
    UiPluginCall.execute(Runnable::run, () -> true, () -> { throw new SecurityException(); }, codes::add);
    UiPluginCall.execute(Runnable::run, () -> true, () -> { throw new IllegalStateException(); }, codes::add);
    UiPluginCall.execute(task -> { throw new IllegalStateException(); }, () -> true, () -> ran[0] = true, codes::add);
    assertFalse(ran[0]);
    assertEquals(List.of("LOCAL_APP_REQUIRED", "BLUETOOTH_PERMISSION_DENIED", "ANDROID_ACTION_UNAVAILABLE", "ANDROID_ACTION_UNAVAILABLE"), codes);
  }

  @Test
  public void sellerApiPolicyLetsThroughOnlyWhatTheAppSends() throws Exception {
    Phone.network();
    SellerApiClient api = new SellerApiClient();
    String[][] allowed = {{"GET", "seller/tickets/6ee40920-6e95-4aa7-b753-40aab8fa3b57/receipt"}, {"GET", "seller/reports/2026-12-15"}, {"POST", "auth/login"}, {"POST", "auth/logout"},
        {"POST", "auth/change-password"}, {"POST", "tickets/batch"}, {"POST", "tickets/batch?receipt=1"}, {"POST", "tickets/validate"}};
    SellerApiStub.served.clear();
    for (String[] pair : allowed) {
      try {
        api.request(pair[0], pair[1], null);
      } catch (SellerApiClient.ApiException refused) {
        assertTrue(pair[1] + " " + refused.code, !refused.code.equals("FORBIDDEN"));
      }
    }
    assertEquals(allowed.length, SellerApiStub.served.size());
    SellerApiStub.served.clear();
    String[][] refused = {{"DELETE", "auth/logout"}, {"GET", "auth/login"}, {"POST", "seller/reports/2026-12-15"}, {"GET", "seller/tickets/6ee40920-6e95-4aa7-b753-40aab8fa3b57/receipt?x=1"},
        {"GET", "seller/tickets/../reports/2026-12-15/receipt"}, {"GET", "seller/tickets/a/b/receipt"}, {"GET", "seller/reports/2026-12-15/../x"}, {"POST", "auth/biometric/enroll"}, {"POST", "auth/other"}};
    for (String[] pair : refused) assertEquals("FORBIDDEN", assertThrows(SellerApiClient.ApiException.class, () -> api.request(pair[0], pair[1], null)).code);
    assertEquals("FORBIDDEN", assertThrows(SellerApiClient.ApiException.class, () -> api.biometric("../login", "{}")).code);
    assertTrue(SellerApiStub.served.isEmpty());
  }

  @Test
  public void sellerApiClientMapsTheAnswersItGetsToCodes() throws Exception {
    Phone.network();
    SellerApiClient api = new SellerApiClient();
    assertEquals("INVALID_INPUT", assertThrows(SellerApiClient.ApiException.class, () -> api.request("POST", "auth/login", "x".repeat(256 * 1024 + 1))).code);
    assertEquals("INVALID_CREDENTIALS", assertThrows(SellerApiClient.ApiException.class, () -> api.request("POST", "auth/login", "{username: 'marie'}")).code);
    String[][] answers = {{"302", "", "BACKEND_REDIRECT_REJECTED"}, {"409", "{\"error\":\"ticket void\"}", "REQUEST_FAILED"}, {"200", "x".repeat(2_000_001), "RESPONSE_TOO_LARGE"},
        {"502", "<html>Bad Gateway</html>", "REQUEST_FAILED"}};
    HttpHandler stub = SellerApiStub.context.getHandler();
    HttpServer server = SellerApiStub.context.getServer();
    try {
      for (String[] answer : answers) {
        server.removeContext("/");
        server.createContext("/", exchange -> {
          exchange.getResponseHeaders().set("Location", "https://elsewhere.example/");
          byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
          exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
          exchange.getResponseBody().write(body);
          exchange.close();
        });
        assertEquals(answer[2], assertThrows(SellerApiClient.ApiException.class, () -> api.request("POST", "tickets/validate", "{}")).code);
      }
    } finally {
      server.removeContext("/");
      SellerApiStub.context = server.createContext("/", stub);
    }
  }
}
