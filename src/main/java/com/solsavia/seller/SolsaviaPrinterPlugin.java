/*
 * Connects the web app to a Bluetooth printer, renders receipts and reports as PNG images to
 * share, and passes seller API requests through to the backend. Every call first passes onUi on
 * the main thread, then moves to a worker thread. Network and sharing work runs on worker. All
 * socket work runs on printerWorker, and timer closes sockets that stall. A receipt or report is
 * previewed with a SHA-256 hash of the fetched data, and printing re-fetches it and compares that
 * hash. sellerRequest caches the receipt from a batch validation, and printValidatedReceipt
 * consumes it.
 */
package com.solsavia.seller;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers the plugin under the JavaScript name SolsaviaPrinter and ties the alias "connect" to
 * the BLUETOOTH_CONNECT runtime permission, which the methods below check and request by that
 * alias.
 */
@CapacitorPlugin(name = "SolsaviaPrinter", permissions = @Permission(alias = "connect", strings = Manifest.permission.BLUETOOTH_CONNECT))
public class SolsaviaPrinterPlugin extends Plugin {
    /**
     * Runs API requests and image sharing off the main thread; being single-threaded, these tasks
     * run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every Bluetooth connect, status check and write is queued on this one thread, so
     * preparePrinter, printerStatus and send never use a socket at the same time.
     */
    private final ExecutorService printerWorker = Executors.newSingleThreadExecutor();
    /**
     * Fires the close-on-timeout tasks for connect and write; each task is cancelled once its
     * operation returns.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by send before a job is queued and cleared in the job's finally block, so a second print
     * while one is pending is rejected instead of queued.
     */
    private final AtomicBoolean printing = new AtomicBoolean(false);
    private final SellerApiClient api = new SellerApiClient();
    private final ValidatedReceiptCache receiptCache = new ValidatedReceiptCache();
    /**
     * Last socket created by the factory, kept so handleOnDestroy can close it; volatile because
     * the printer thread writes it and the main thread reads it.
     */
    private volatile BluetoothSocket activeSocket;
    /**
     * The factory opens a new RFCOMM socket to a bonded classic Bluetooth device; it throws
     * IllegalStateException when the adapter is missing or off, or when the device is not bonded
     * or is LE-only.
     */
    private final PrinterConnection<BluetoothSocket> connection = new PrinterConnection<>(address -> {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED || device.getType() == BluetoothDevice.DEVICE_TYPE_LE) throw new IllegalStateException();
        BluetoothSocket candidate = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Recorded before connect() so that a socket that is still connecting can also be closed
        // on destroy.
        activeSocket = candidate;
        // The lock and flag are shared with the timeout task; the flag is set under the lock in
        // finally, so the task cannot close a socket that has already been returned.
        Object timeoutGuard = new Object();
        boolean[] completed = {false};
        // Closing the socket aborts a connect() that takes too long.
        ScheduledFuture<?> timeout = timer.schedule(() -> { synchronized (timeoutGuard) { if (!completed[0]) try { candidate.close(); } catch (Exception ignored) {} } }, 5000L, TimeUnit.MILLISECONDS);
        // On failure the socket is closed and the original error is rethrown; finally runs on both
        // paths, so the timer is cancelled once connect() returns. A connect() still hanging after
        // 5000 ms is ended by the close.
        try { candidate.connect(); return candidate; } catch (Exception error) { try { candidate.close(); } catch (Exception ignored) {} throw error; } finally { synchronized (timeoutGuard) { completed[0] = true; timeout.cancel(false); } }
    }, new PrinterConnection.State<BluetoothSocket>() {
        // A socket counts as usable only while the adapter is on, the socket reports connected and
        // the remote device is still bonded, so unpairing the printer makes it unusable.
        @Override public boolean connected(BluetoothSocket socket) {
            BluetoothAdapter adapter = adapter();
            return adapter != null && adapter.isEnabled() && socket.isConnected() && socket.getRemoteDevice().getBondState() == BluetoothDevice.BOND_BONDED;
        }
        @Override public void close(BluetoothSocket socket) throws Exception { socket.close(); }
    });

    @PluginMethod
    public void preparePrinter(PluginCall call) {
        // The checks run on the main thread; only the connect itself moves to the printer thread.
        onUi(call, () -> {
            // The permission is checked at runtime only on Android 12 (API 31) and later. Unlike
            // the print methods, this method rejects instead of requesting the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) { call.reject("BLUETOOTH_PERMISSION_DENIED"); return; }
            // Any address that checkBluetoothAddress does not accept is rejected before any
            // Bluetooth work.
            String address = call.getString("address", ""); if (!BluetoothAdapter.checkBluetoothAddress(address)) { call.reject("INVALID_DEVICE"); return; }
            // Every failure calls connection.clear() and maps to BLUETOOTH_UNAVAILABLE, whatever
            // the cause.
            printerWorker.execute(() -> { try { connection.acquire(address); call.resolve(); } catch (Exception error) { connection.clear(); call.reject("BLUETOOTH_UNAVAILABLE"); } });
        });
    }

    @PluginMethod
    public void printerStatus(PluginCall call) {
        // Queued on the printer thread so the check cannot run while a print is writing to the
        // same socket.
        onUi(call, () -> printerWorker.execute(() -> {
            // Any exception from the check is reported as connected false, so once the task
            // reaches the printer thread the call resolves and does not reject.
            JSObject value = new JSObject(); try { value.put("connected", connection.connected(call.getString("address", ""))); } catch (Exception error) { value.put("connected", false); } call.resolve(value);
        }));
    }

    @PluginMethod
    public void shareReportImage(PluginCall call) {
        onUi(call, () -> worker.execute(() -> {
            try {
                // The limit applies to the Base64 text before decoding: 8,388,608 characters
                // decode to at most 6,291,456 bytes.
                String encoded = call.getString("png", "");
                if (encoded.length() > 8_388_608) throw new IllegalArgumentException("Image too large");
                byte[] png = Base64.decode(encoded, Base64.DEFAULT);
                // Compares the first four bytes with the start of the PNG signature and refuses
                // data shorter than the eight-byte signature.
                if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') throw new IllegalArgumentException("PNG required");
                // The result of mkdirs is not checked; if the directory is missing, the write
                // below throws and the call rejects with IMAGE_UNAVAILABLE.
                File dir = new File(getContext().getCacheDir(), "shared-reports"); dir.mkdirs();
                // On each share, files last modified more than 86,400,000 ms (24 hours) ago are
                // deleted, and newer ones are kept.
                File[] old = dir.listFiles(); if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
                // A random UUID in the name keeps repeated shares from overwriting one another.
                File file = new File(dir, "Solsavia-report-" + UUID.randomUUID() + ".png");
                try (FileOutputStream output = new FileOutputStream(file)) { output.write(png); }
                // The authority is the package name plus ".fileprovider"; if no FileProvider with
                // that authority covers the cache path, getUriForFile throws and the call rejects.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                // The activity is started on the UI thread, and the call resolves or rejects from
                // there.
                getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("image/png"); intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The clip data and the read-grant flag let the receiving app open the content
                    // URI.
                    intent.setClipData(ClipData.newRawUri("SOLSAVIA report", uri)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Only channel "sms" opens the system chooser; any other value, including the
                    // default, targets a fixed package.
                    if ("sms".equals(call.getString("channel", "whatsapp"))) {
                        try { getActivity().startActivity(Intent.createChooser(intent, "Share ticket image")); call.resolve(); }
                        catch (ActivityNotFoundException error) { call.reject("IMAGE_SHARING_UNAVAILABLE"); }
                        return;
                    }
                    // Tries the first package and falls back to the second when the first has no
                    // matching activity; if neither has one, the call rejects with
                    // WHATSAPP_NOT_INSTALLED.
                    try { intent.setPackage("com.whatsapp"); getActivity().startActivity(intent); call.resolve(); }
                    catch (ActivityNotFoundException error) {
                        try { intent.setPackage("com.whatsapp.w4b"); getActivity().startActivity(intent); call.resolve(); }
                        catch (ActivityNotFoundException businessError) { call.reject("WHATSAPP_NOT_INSTALLED"); }
                    }
                });
            } catch (Exception error) { call.reject("IMAGE_UNAVAILABLE"); }
        }));
    }

    @PluginMethod
    public void shareReceipt(PluginCall call) {
        onUi(call, () -> worker.execute(() -> {
            try {
                String id = call.getString("id", "");
                // A malformed id throws IllegalArgumentException here, so it is rejected as
                // RECEIPT_UNAVAILABLE before any request is built from it.
                UUID.fromString(id);
                String raw = api.request("GET", "seller/tickets/" + id + "/receipt", null);
                // SavedReceipt.text renders the fetched JSON as text, and the text is split into
                // lines.
                String[] source = SavedReceipt.text(new JSONObject(raw)).split("\n");
                // An empty line stays one blank line. A 70-character line, with
                // SavedReceipt.COLUMNS at 32, becomes pieces of 32, 32 and 6 characters.
                List<String> lines = new ArrayList<>();
                // Wrap each receipt line at 32 characters.
                for (String line : source) { if (line.isEmpty()) { lines.add(""); continue; } for (int offset = 0; offset < line.length(); offset += SavedReceipt.COLUMNS) lines.add(line.substring(offset, Math.min(offset + SavedReceipt.COLUMNS, line.length()))); }
                File dir = new File(getContext().getCacheDir(), "shared-receipts"); dir.mkdirs();
                // Uses the same 24-hour purge as the report images, in a separate directory.
                File[] old = dir.listFiles(); if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
                ArrayList<Uri> uris = new ArrayList<>();
                // Ceiling division: 170 lines at 80 per page give (170 + 79) / 80 = 3 pages.
                int pageHeight = 80, pages = (lines.size() + pageHeight - 1) / pageHeight;
                // A bold monospace face at size 28 keeps the wrapped columns aligned on the
                // 640-pixel-wide image.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(28); paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
                for (int start = 0; start < lines.size(); start += pageHeight) {
                    // The last page shows only the lines that remain: with 170 lines, page 3
                    // starts at index 160 and shows 10.
                    int visible = Math.min(pageHeight, lines.size() - start), page = start / pageHeight + 1;
                    // Height is 38 px per row plus 96 px of margin, so a full 80-row page is 640
                    // by 3136. The finally block recycles the bitmap even if encoding or writing
                    // fails.
                    Bitmap bitmap = Bitmap.createBitmap(640, visible * 38 + 96, Bitmap.Config.ARGB_8888);
                    // Text baselines start at y 42 and step 38 px, with a 32 px left margin.
                    try { Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE); for (int row = 0; row < visible; row++) canvas.drawText(lines.get(start + row), 32, 42 + row * 38, paint);
                        // The page counter is drawn only when there are several pages. It sits 70
                        // px below the last text baseline, which is at 4 + visible * 38.
                        if (pages > 1) canvas.drawText(page + " / " + pages, 32, 74 + visible * 38, paint);
                        // The name is built from the ticket id and page number, so sharing the
                        // same ticket again overwrites its earlier pages. A false result from
                        // compress is turned into an IOException.
                        File file = new File(dir, "Solsavia-" + id + "-" + page + ".png"); try (FileOutputStream output = new FileOutputStream(file)) { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Image encoding failed"); }
                        uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file));
                    } finally { bitmap.recycle(); }
                }
                getActivity().runOnUiThread(() -> {
                    // A single page is sent with ACTION_SEND and one stream; several pages use
                    // ACTION_SEND_MULTIPLE and a list of streams.
                    Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE); intent.setType("image/png");
                    if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0)); else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // Every page URI goes into the clip data so the read grant covers all pages,
                    // not just the first.
                    ClipData clip = ClipData.newRawUri("SOLSAVIA ticket", uris.get(0)); for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index))); intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if ("sms".equals(call.getString("channel", "whatsapp"))) {
                        try { getActivity().startActivity(Intent.createChooser(intent, "Share ticket image")); call.resolve(); }
                        catch (ActivityNotFoundException error) { call.reject("IMAGE_SHARING_UNAVAILABLE"); }
                        return;
                    }
                    // Uses the same package fallback as shareReportImage.
                    try {
                        intent.setPackage("com.whatsapp");
                        getActivity().startActivity(intent); call.resolve();
                    } catch (ActivityNotFoundException error) {
                        try {
                            intent.setPackage("com.whatsapp.w4b");
                            getActivity().startActivity(intent); call.resolve();
                        } catch (ActivityNotFoundException businessError) { call.reject("WHATSAPP_NOT_INSTALLED"); }
                    }
                });
            } catch (SellerApiClient.ApiException error) { call.reject(error.code); }
            catch (Exception error) { call.reject("RECEIPT_UNAVAILABLE"); }
        }));
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters. The preview
     * methods hand it to JavaScript and the print methods compare against it.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        // "%02x" gives two digits for negative bytes too, because Formatter adds 256 to a negative
        // Byte.
        StringBuilder hex = new StringBuilder(); for (byte item : digest) hex.append(String.format("%02x", item)); return hex.toString();
    }

    @PluginMethod
    public void sellerRequest(PluginCall call) {
        onUi(call, () -> worker.execute(() -> {
            try {
                // method and path come straight from JavaScript and are passed to api.request
                // unchanged.
                String method = call.getString("method", "GET"), path = call.getString("path", "");
                // Login, logout and password change empty the validated-receipt cache, so receipts
                // cached before the session change cannot be printed afterwards.
                if ("auth/login".equals(path) || "auth/logout".equals(path) || "auth/change-password".equals(path)) receiptCache.clear();
                // Timing is logged in finally, so duration is recorded even when the request
                // throws, but only for the batch and validate paths.
                long started = SystemClock.elapsedRealtime();
                String raw;
                // The body defaults to an empty object and is always serialized, even for GET.
                try { raw = api.request(method, path, call.getObject("body", new JSObject()).toString()); }
                finally { if (path.startsWith("tickets/batch") || "tickets/validate".equals(path)) Log.i("SolsaviaPrintTiming", "validationMs=" + (SystemClock.elapsedRealtime() - started)); }
                // nextValue accepts an object, an array or a scalar, so a response of any JSON
                // shape is passed back to JavaScript.
                Object data = new JSONTokener(raw).nextValue();
                // Only this exact path and query is cached. The receipt is stored under the first
                // ticket's id, stamped with elapsedRealtime, for printValidatedReceipt to take.
                if ("tickets/batch?receipt=1".equals(path) && data instanceof JSONObject) {
                    JSONObject value = (JSONObject) data, receipt = value.optJSONObject("receipt");
                    JSONArray tickets = value.optJSONArray("tickets");
                    // getJSONObject and getString throw if the first ticket has no id, so the call
                    // then rejects with BACKEND_UNAVAILABLE even though the request succeeded.
                    if (receipt != null && tickets != null && tickets.length() > 0) receiptCache.put(tickets.getJSONObject(0).getString("id"), receipt.toString(), SystemClock.elapsedRealtime());
                }
                // An ApiException passes its own code to JavaScript; any other error, including
                // JSON parsing, becomes BACKEND_UNAVAILABLE.
                JSObject result = new JSObject(); result.put("data", data); call.resolve(result);
            } catch (SellerApiClient.ApiException error) { call.reject(error.code); }
            catch (Exception error) { call.reject("BACKEND_UNAVAILABLE"); }
        }));
    }

    @PluginMethod
    public void previewReceipt(PluginCall call) {
        onUi(call, () -> worker.execute(() -> {
            try {
                String raw = api.request("GET", "seller/tickets/" + call.getString("id", "") + "/receipt", null);
                // The hash covers the raw response text rather than the rendered text, so any
                // change in the fetched data changes it.
                JSObject result = new JSObject(); result.put("text", SavedReceipt.text(new JSONObject(raw))); result.put("hash", hash(raw)); call.resolve(result);
            } catch (SellerApiClient.ApiException error) { call.reject(error.code); }
            catch (Exception error) { call.reject("RECEIPT_UNAVAILABLE"); }
        }));
    }

    @PluginMethod
    public void previewReport(PluginCall call) {
        onUi(call, () -> worker.execute(() -> {
            // The hash covers the report JSON text plus the language code (default "ht"), so the
            // same report previewed in another language gets a different hash.
            try { JSONObject report = new JSONObject(api.request("GET", "seller/reports/" + call.getString("id", ""), null)); JSObject result = new JSObject(); result.put("text", SavedReport.text(report, call.getString("language", "ht"))); result.put("hash", hash(report.toString() + call.getString("language", "ht"))); call.resolve(result); }
            catch (SellerApiClient.ApiException error) { call.reject(error.code); }
            catch (Exception error) { call.reject("REPORT_UNAVAILABLE"); }
        }));
    }

    @PluginMethod
    public void printReport(PluginCall call) {
        onUi(call, () -> {
            // If the permission must be requested, this returns, and reportPermission re-enters
            // printReport once the user answers.
            if (!permitted(call, "reportPermission")) return;
            // Only a width of exactly 58 is accepted; any other value, or no value, is rejected
            // before any Bluetooth or network work.
            if (call.getInt("width", 0) != 58) { call.reject("PT280_REQUIRES_58MM"); return; }
            // The loader runs on the printer thread inside send. It re-fetches the report and
            // rejects with REPORT_CHANGED unless the hash matches the one from previewReport.
            send(call, () -> { JSONObject report = new JSONObject(api.request("GET", "seller/reports/" + call.getString("id", ""), null)); if (!hash(report.toString() + call.getString("language", "ht")).equals(call.getString("hash", ""))) throw new SellerApiClient.ApiException("REPORT_CHANGED"); return SavedReport.bytes(report, call.getString("language", "ht")); });
        });
    }

    @PermissionCallback
    private void reportPermission(PluginCall call) {
        // Re-runs printReport from the start, so the width and hash checks still apply after the
        // permission is granted.
        if (getPermissionState("connect") == PermissionState.GRANTED) printReport(call); else call.reject("BLUETOOTH_PERMISSION_DENIED");
    }

    @PluginMethod
    public void printReceipt(PluginCall call) {
        // This variant requires the hash from previewReceipt.
        receipt(call, true);
    }

    @PluginMethod
    public void printValidatedReceipt(PluginCall call) {
        // This variant may use the receipt cached by sellerRequest and skips the hash check.
        receipt(call, false);
    }

    private void receipt(PluginCall call, boolean verifyPreview) {
        onUi(call, () -> {
            // Each variant names its own permission callback, so after the prompt the same variant
            // runs again.
            if (!permitted(call, verifyPreview ? "receiptPermission" : "validatedReceiptPermission")) return;
            if (call.getInt("width", 0) != 58) { call.reject("PT280_REQUIRES_58MM"); return; }
            send(call, () -> {
                // take is given the current elapsedRealtime; the preview variant never reads the
                // cache.
                String raw = verifyPreview ? null : receiptCache.take(call.getString("id", ""), SystemClock.elapsedRealtime());
                // Falls back to fetching the receipt when take yields null or the preview variant
                // is used.
                if (raw == null) raw = api.request("GET", "seller/tickets/" + call.getString("id", "") + "/receipt", null);
                if (verifyPreview && !hash(raw).equals(call.getString("hash", ""))) throw new SellerApiClient.ApiException("RECEIPT_CHANGED");
                String ticketId = call.getString("id", "");
                // Per-ticket attempt flags live in private shared preferences and persist across
                // app restarts.
                SharedPreferences attempts = getContext().getSharedPreferences("receipt-print-attempts", Context.MODE_PRIVATE);
                // A ticket prints as original only once; later attempts print as a copy.
                boolean original = call.getBoolean("original", false), copy = !original || attempts.getBoolean(ticketId, false);
                // Example: with original true, the first print of a ticket is an original and
                // every later one a copy; with original false, every print is a copy.
                byte[] bytes = ReceiptPrintJob.bytes(new JSONObject(raw), copy);
                // commit() records the attempt before the bytes are sent, so a print that fails
                // midway still counts and a retry prints as a copy. If the commit fails, the job
                // aborts and nothing prints.
                if (!attempts.edit().putBoolean(ticketId, true).commit()) throw new IllegalStateException();
                return bytes;
            });
        });
    }

    @PermissionCallback
    private void receiptPermission(PluginCall call) { if (getPermissionState("connect") == PermissionState.GRANTED) printReceipt(call); else call.reject("BLUETOOTH_PERMISSION_DENIED"); }

    /**
     * Like receiptPermission, but resumes the validated-receipt variant.
     */
    @PermissionCallback
    private void validatedReceiptPermission(PluginCall call) { if (getPermissionState("connect") == PermissionState.GRANTED) printValidatedReceipt(call); else call.reject("BLUETOOTH_PERMISSION_DENIED"); }

    private void onUi(PluginCall call, Runnable action) {
        // The check given here holds only while the activity is alive and not finishing, and the
        // WebView URL is https with host localhost, port 443 or none, and no user info. The last
        // argument rejects the call with the code it receives.
        UiPluginCall.execute(
            task -> getBridge().executeOnMainThread(task),
            () -> getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getBridge().getWebView().getUrl() != null && "https".equals(Uri.parse(getBridge().getWebView().getUrl()).getScheme()) && "localhost".equals(Uri.parse(getBridge().getWebView().getUrl()).getHost()) && (Uri.parse(getBridge().getWebView().getUrl()).getPort() == -1 || Uri.parse(getBridge().getWebView().getUrl()).getPort() == 443) && Uri.parse(getBridge().getWebView().getUrl()).getUserInfo() == null,
            action,
            code -> call.reject(code)
        );
    }

    private boolean permitted(PluginCall call, String callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getPermissionState("connect") == PermissionState.GRANTED) return true;
        requestPermissionForAlias("connect", call, callback); return false;
    }

    @PermissionCallback
    private void listPermission(PluginCall call) { if (getPermissionState("connect") == PermissionState.GRANTED) pairedPrinters(call); else call.reject("BLUETOOTH_PERMISSION_DENIED"); }

    /**
     * Resumes printTest after the permission prompt, or rejects if permission was refused.
     */
    @PermissionCallback
    private void printPermission(PluginCall call) { if (getPermissionState("connect") == PermissionState.GRANTED) printTest(call); else call.reject("BLUETOOTH_PERMISSION_DENIED"); }

    /**
     * Returns null when the Bluetooth service is absent; callers treat null like a disabled
     * adapter.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = getContext().getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        onUi(call, () -> {
            getActivity().startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
            // Resolves as soon as the settings screen is requested, not when the user comes back.
            call.resolve();
        });
    }

    @PluginMethod
    public void pairedPrinters(PluginCall call) {
        onUi(call, () -> {
            if (!permitted(call, "listPermission")) return;
            try {
                BluetoothAdapter adapter = adapter();
                if (adapter == null || !adapter.isEnabled()) { call.reject("BLUETOOTH_UNAVAILABLE"); return; }
                JSArray devices = new JSArray();
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    // LE-only devices are skipped because the connection factory refuses them;
                    // dual-mode devices stay in the list.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) continue;
                    // A device with no name is listed as "Bluetooth".
                    JSObject item = new JSObject(); item.put("address", device.getAddress()); item.put("name", device.getName() == null ? "Bluetooth" : device.getName()); devices.put(item);
                }
                // A SecurityException from the adapter maps to BLUETOOTH_PERMISSION_DENIED.
                JSObject result = new JSObject(); result.put("devices", devices); call.resolve(result);
            } catch (SecurityException error) { call.reject("BLUETOOTH_PERMISSION_DENIED"); }
        });
    }

    @PluginMethod
    public void printTest(PluginCall call) {
        onUi(call, () -> {
            if (!permitted(call, "printPermission")) return;
            int width = call.getInt("width", 0); byte[] bytes;
            // The bytes are built on the main thread before send; an unsupported width surfaces as
            // IllegalArgumentException.
            try { bytes = PrinterTestReceipt.bytes(width); } catch (IllegalArgumentException error) { call.reject("INVALID_PAPER_WIDTH"); return; }
            send(call, () -> bytes);
        });
    }

    /**
     * Supplies the bytes to print. It runs on the printer thread, where an ApiException rejects
     * with its own code and any other exception fails the print.
     */
    private interface Payload { byte[] load() throws Exception; }

    private void send(PluginCall call, Payload source) {
        String address = call.getString("address", "");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) { call.reject("INVALID_DEVICE"); return; }
        // compareAndSet claims the flag atomically, so of two concurrent calls only one proceeds.
        if (!printing.compareAndSet(false, true)) { call.reject("PRINT_IN_PROGRESS"); return; }
        printerWorker.execute(() -> {
            // The later stamps start equal to started. If load fails, receiptMs and connectMs log
            // 0 and sendMs logs the whole elapsed time.
            long started = SystemClock.elapsedRealtime(), prepared = started, connected = started;
            // An ApiException rejects with its code and leaves the connection alone. Any other
            // failure, including a write cut off by the timeout close, clears the connection and
            // asks the user to check the paper.
            try {
                byte[] payload = source.load();
                prepared = SystemClock.elapsedRealtime();
                // acquire is given the address; the factory above creates sockets, and State
                // decides whether a held one is still usable.
                BluetoothSocket currentSocket = connection.acquire(address);
                connected = SystemClock.elapsedRealtime();
                final Object timeoutGuard = new Object();
                // Uses the same guard as the connect timeout, with the limit taken from
                // ReceiptTransport.timeoutMillis for this payload.
                final boolean[] completed = {false};
                // Closing the socket aborts a write that outlasts the payload's time budget.
                ScheduledFuture<?> timeout = timer.schedule(() -> { synchronized (timeoutGuard) { if (!completed[0]) try { currentSocket.close(); } catch (Exception ignored) {} } }, ReceiptTransport.timeoutMillis(payload), TimeUnit.MILLISECONDS);
                try {
                // ReceiptTransport.write is given Thread::sleep as its delay function.
                ReceiptTransport.write(currentSocket.getOutputStream(), payload, Thread::sleep);
                // The call resolves only after write returns without error.
                call.resolve();
                } finally {
                synchronized (timeoutGuard) { completed[0] = true; timeout.cancel(false); }
                }
            } catch (SellerApiClient.ApiException error) { call.reject(error.code); }
            catch (Exception error) { connection.clear(); call.reject("PRINT_FAILED_CHECK_PAPER_BEFORE_RETRY"); }
            finally {
                // Splits the job into loading, connecting and sending time for the timing log.
                Log.i("SolsaviaPrintTiming", "receiptMs=" + (prepared - started) + " connectMs=" + (connected - prepared) + " sendMs=" + (SystemClock.elapsedRealtime() - connected));
                // The flag is cleared in finally, so it is released on success, on rejection and
                // on any error.
                printing.set(false);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Closes the most recent socket first, so a blocked connect or write on the printer thread
        // fails.
        try { if (activeSocket != null) activeSocket.close(); } catch (Exception ignored) {}
        // shutdownNow interrupts running tasks and drops queued ones before the base cleanup runs.
        worker.shutdownNow(); printerWorker.shutdownNow(); timer.shutdownNow(); super.handleOnDestroy();
    }
}
