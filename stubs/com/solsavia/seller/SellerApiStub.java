// Stand-in for the seller API (https://api.seller.example/), a server that can't be had here: an
// HTTPS server on 127.0.0.1:443, reached through the JVM's hosts file and trust store. It keeps, in
// memory for one run, the sessions, the tickets that it sells to the accounts of stubs/sellers.json,
// and the fingerprint credentials, and computes receipts and reports from what was sold.
package com.solsavia.seller;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request body is read whole and parsed as JSON, with an empty body taken as an empty object,
 * then routed by its "METHOD path" string in answer. A Refusal becomes its own status and code,
 * and any other exception becomes 400 INVALID_INPUT; every outcome is added to served. A session
 * counts only when its cookie token was issued together with the same X-Solsavia-Boot header
 * value. All handling is synchronized on the one handler, so the maps and the ticket counter
 * change one request at a time.
 */
final class SellerApiStub implements HttpHandler {
  private static final String COOKIE = "__Host-borlette_session", UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  /** "METHOD path status" of each request served, for the start to show. */
  static final List<String> served = Collections.synchronizedList(new ArrayList<>());
  /** Serves every path; a test may serve another handler there for a while. */
  static HttpContext context;

  private final JSONObject data;
  private final Map<String, String[]> sessions = new HashMap<>(); // token -> seller, boot value
  private final Map<String, String> credentials = new HashMap<>(); // credential -> seller
  private final List<JSONObject> batches = new ArrayList<>(); // seller, ids, receipt
  private final SecureRandom random = new SecureRandom();
  private long ticketNumbers = 100_000;

  private static final class Refusal extends Exception {
    final int status;

    Refusal(int status, String code) { super(code); this.status = status; }
  }

  SellerApiStub() throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(new File("stubs/sellers.json").toPath()), StandardCharsets.UTF_8));
  }

  static synchronized void start() throws Exception {
    if (context != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParent(), "server.p12"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    context = server.createContext("/", new SellerApiStub());
    server.start();
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getRawPath().substring(1) + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
    int status = 200;
    String answer;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      answer = answer(exchange, exchange.getRequestMethod() + " " + path, body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
    } catch (Refusal refusal) {
      status = refusal.status;
      answer = "{\"error\":\"" + refusal.getMessage() + "\"}";
    } catch (Exception invalid) {
      status = 400;
      answer = "{\"error\":\"INVALID_INPUT\"}";
    }
    served.add(exchange.getRequestMethod() + " " + path + " " + status);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private JSONObject answer(HttpExchange exchange, String request, JSONObject body) throws Exception {
    String boot = exchange.getRequestHeaders().getFirst("X-Solsavia-Boot");
    String token = null;
    for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String pair : cookie.split(";\\s*")) if (pair.startsWith(COOKIE + "=")) token = pair.substring(COOKIE.length() + 1);
    String[] session = sessions.get(token);
    String seller = session != null && Objects.equals(session[1], boot) ? session[0] : null;
    if (request.equals("POST auth/login")) {
      JSONObject account = data.getJSONObject("sellers").optJSONObject(body.optString("username"));
      if (account == null || !account.getString("password").equals(body.optString("password"))) throw new Refusal(401, "INVALID_CREDENTIALS");
      return open(exchange, body.getString("username"), boot);
    }
    if (request.equals("POST auth/biometric/login")) {
      String owner = credentials.get(body.optString("credential"));
      if (owner == null) throw new Refusal(401, "BIOMETRIC_SIGN_IN_EXPIRED");
      return open(exchange, owner, boot);
    }
    if (request.equals("POST auth/logout")) {
      sessions.remove(token);
      exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Strict");
      return new JSONObject();
    }
    if (!request.startsWith("POST tickets/") && !request.startsWith("GET seller/") && !request.startsWith("POST auth/"))
      throw new Refusal(404, "NOT_FOUND");
    if (seller == null) throw new Refusal(401, "SESSION_REQUIRED");
    JSONObject account = data.getJSONObject("sellers").getJSONObject(seller);
    if (request.equals("POST auth/change-password")) {
      if (!account.getString("password").equals(body.optString("currentPassword"))) throw new Refusal(403, "INVALID_CREDENTIALS");
      if (body.optString("newPassword").isEmpty()) throw new Refusal(400, "INVALID_INPUT");
      account.put("password", body.getString("newPassword"));
      return new JSONObject();
    }
    if (request.equals("POST auth/biometric/enroll")) {
      credentials.values().removeIf(seller::equals);
      String credential = secret();
      credentials.put(credential, seller);
      return new JSONObject().put("credential", credential);
    }
    if (request.equals("POST auth/biometric/revoke")) {
      credentials.values().removeIf(seller::equals);
      return new JSONObject();
    }
    if (request.equals("POST tickets/batch") || request.equals("POST tickets/batch?receipt=1")) {
      JSONObject batch = sell(seller, account, body.getJSONArray("draws"));
      JSONObject answer = new JSONObject().put("ticketNumber", batch.getJSONObject("receipt").getString("ticketNumber")).put("tickets", batch.getJSONArray("tickets"));
      return request.endsWith("?receipt=1") ? answer.put("receipt", batch.getJSONObject("receipt")) : answer;
    }
    if (request.equals("POST tickets/validate")) {
      for (JSONObject batch : batches)
        if (batch.getString("seller").equals(seller) && batch.getJSONObject("receipt").getString("ticketNumber").equals(body.optString("ticketNumber"))) {
          JSONArray tickets = new JSONArray();
          for (int i = 0; i < batch.getJSONArray("tickets").length(); i++) tickets.put(new JSONObject(batch.getJSONArray("tickets").getJSONObject(i).toString()).put("status", "VALIDATED"));
          return new JSONObject().put("ticketNumber", body.getString("ticketNumber")).put("tickets", tickets);
        }
      throw new Refusal(404, "TICKET_NOT_FOUND");
    }
    if (request.matches("GET seller/tickets/[^/]+/receipt")) {
      String id = request.split("/")[2];
      for (JSONObject batch : batches)
        for (int i = 0; i < batch.getJSONArray("tickets").length(); i++)
          if (batch.getString("seller").equals(seller) && batch.getJSONArray("tickets").getJSONObject(i).getString("id").equals(id)) return batch.getJSONObject("receipt");
      throw new Refusal(404, "TICKET_NOT_FOUND");
    }
    if (request.matches("GET seller/reports/[0-9]{4}-[0-9]{2}-[0-9]{2}")) return report(seller, account, request.substring("GET seller/reports/".length()));
    throw new Refusal(404, "NOT_FOUND");
  }

  private JSONObject open(HttpExchange exchange, String seller, String boot) throws Exception {
    String token = secret();
    sessions.put(token, new String[] {seller, boot});
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Expires=" + format("EEE, dd MMM yyyy HH:mm:ss zzz", "GMT").format(new Date(System.currentTimeMillis() + 43_200_000L)) + "; Path=/; Secure; HttpOnly; SameSite=Strict");
    return new JSONObject().put("username", seller);
  }

  private String secret() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static SimpleDateFormat format(String pattern, String zone) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone(zone));
    return format;
  }

  /** One ticket a draw, all under one new ticket number, validated at the time of the sale. */
  private JSONObject sell(String seller, JSONObject account, JSONArray draws) throws Exception {
    if (draws.length() < 1 || draws.length() > 10) throw new Refusal(400, "INVALID_DRAW_COUNT");
    String validatedAt = format(UTC, "UTC").format(new Date());
    JSONObject receipt = new JSONObject(account.toString());
    receipt.remove("password");
    JSONArray sections = new JSONArray(), tickets = new JSONArray();
    BigInteger total = BigInteger.ZERO;
    for (int d = 0; d < draws.length(); d++) {
      JSONObject draw = draws.getJSONObject(d);
      String name = draw.getString("draw");
      if (!data.getJSONObject("draws").has(name)) throw new Refusal(400, "UNKNOWN_DRAW");
      JSONArray plays = draw.getJSONArray("plays"), entries = new JSONArray();
      if (plays.length() < 1 || plays.length() > 1000) throw new Refusal(400, "INVALID_PLAYS");
      BigInteger sum = BigInteger.ZERO;
      for (int p = 0; p < plays.length(); p++) {
        JSONObject play = plays.getJSONObject(p);
        String stake = play.getString("stakeMinor");
        if (!stake.matches("[0-9]{1,12}") || new BigInteger(stake).signum() <= 0 || play.getString("game").isEmpty() || play.getString("option").isEmpty() || play.getString("selection").isEmpty())
          throw new Refusal(400, "INVALID_PLAY");
        JSONObject entry = new JSONObject().put("game", play.getString("game")).put("option", play.getString("option")).put("selection", play.getString("selection")).put("stakeMinor", stake);
        if ("BORLETTE".equals(play.getString("game")) && play.has("positions")) entry.put("positions", play.getJSONArray("positions"));
        entries.put(entry);
        sum = sum.add(new BigInteger(stake));
      }
      sections.put(new JSONObject().put("status", "VALIDATED").put("validatedAt", validatedAt).put("draw", name).put("scheduledDrawTime", data.getJSONObject("draws").getString(name)).put("total", sum.toString()).put("entries", entries));
      tickets.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("draw", name));
      total = total.add(sum);
    }
    receipt.put("ticketNumber", String.valueOf(++ticketNumbers)).put("total", total.toString()).put("sections", sections);
    JSONObject batch = new JSONObject().put("seller", seller).put("tickets", tickets).put("receipt", receipt);
    batches.add(batch);
    return batch;
  }

  /** The seller's tickets of one day, in New York time as the receipts show it, by draw. */
  private JSONObject report(String seller, JSONObject account, String day) throws Exception {
    SimpleDateFormat utc = format(UTC, "UTC"), local = format("yyyy-MM-dd", "America/New_York");
    Map<String, Object[]> byDraw = new LinkedHashMap<>();
    int tickets = 0;
    BigInteger total = BigInteger.ZERO;
    for (JSONObject batch : batches) {
      if (!batch.getString("seller").equals(seller)) continue;
      JSONArray sections = batch.getJSONObject("receipt").getJSONArray("sections");
      for (int s = 0; s < sections.length(); s++) {
        JSONObject section = sections.getJSONObject(s);
        if (!local.format(utc.parse(section.getString("validatedAt"))).equals(day)) continue;
        Object[] sums = byDraw.computeIfAbsent(section.getString("draw"), name -> new Object[] {0, BigInteger.ZERO});
        sums[0] = (Integer) sums[0] + 1;
        sums[1] = ((BigInteger) sums[1]).add(new BigInteger(section.getString("total")));
        tickets++;
        total = total.add(new BigInteger(section.getString("total")));
      }
    }
    JSONArray draws = new JSONArray();
    for (Map.Entry<String, Object[]> draw : byDraw.entrySet())
      draws.put(new JSONObject().put("name", draw.getKey()).put("tickets", draw.getValue()[0]).put("total", draw.getValue()[1].toString()));
    JSONObject report = new JSONObject().put("title", account.getString("title")).put("day", day).put("currency", account.getString("currency")).put("decimals", account.getInt("decimals"));
    if (account.has("currencyLabel")) report.put("currencyLabel", account.getString("currencyLabel"));
    return report.put("draws", draws).put("tickets", tickets).put("total", total.toString());
  }
}
