/*
 * Exposes status, enroll, login and disable to the web layer, each run through onUi. Enrollment
 * creates a keystore AES-GCM key that needs a strong biometric, fetches a server credential after
 * the prompt succeeds and stores it encrypted together with its IV; login decrypts that credential
 * after a prompt and posts it back to the server. The busy flag lets one enroll, login or disable
 * run at a time, and the single worker thread keeps network calls and doFinal off the main thread.
 */
package com.solsavia.seller;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "BiometricLogin")
public class BiometricLoginPlugin extends Plugin {
  /**
   * Keystore entry name shared by cipher and clearLocal; login finds only a key created under this
   * exact name.
   */
  private static final String ALIAS = "solsavia.biometric.login.v1";
  /**
   * Replaced for every prompt on the UI thread and cancelled in handleOnDestroy.
   */
  private CancellationSignal cancellation;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Taken with compareAndSet by start and disableNative and released by fail or just before
   * resolve; a path that skipped the release would leave every later call rejected with
   * BIOMETRIC_BUSY.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private final SellerApiClient api = new SellerApiClient();

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("biometric-login", Context.MODE_PRIVATE);
  }

  /**
   * Requires Android P or later; R and later demand the strong biometric class, Q uses the older
   * no-argument check, and P falls back to enrolled fingerprints.
   */
  private boolean available() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return getContext()
              .getSystemService(BiometricManager.class)
              .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          == BiometricManager.BIOMETRIC_SUCCESS;
    }
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
      return getContext().getSystemService(BiometricManager.class).canAuthenticate()
          == BiometricManager.BIOMETRIC_SUCCESS;
    }
    FingerprintManager fingerprints = getContext().getSystemService(FingerprintManager.class);
    return fingerprints != null
        && fingerprints.isHardwareDetected()
        && fingerprints.hasEnrolledFingerprints();
  }

  @PluginMethod
  public void status(PluginCall call) {
    onUi(
        call,
        () -> {
          JSObject data = new JSObject();
          data.put("available", available());
          // Enabled reflects only stored ciphertext; a key invalidated since enrollment still
          // reports true until a login attempt fails and clears it.
          data.put("enabled", prefs().contains("ciphertext"));
          call.resolve(data);
        });
  }

  /**
   * Wipes the IV and ciphertext before deleting the key; keystore errors are ignored so the
   * preference wipe still stands.
   */
  private void clearLocal() {
    prefs().edit().clear().commit();
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(ALIAS);
    } catch (Exception ignored) {
    }
  }

  /**
   * With enroll set, it replaces the key under ALIAS and returns an encrypting cipher; otherwise
   * it loads the existing key for decryption. Initialisation throws once new biometrics are
   * enrolled, because the key is invalidated by enrollment, and start turns that into a local
   * wipe.
   */
  private Cipher cipher(boolean enroll) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (enroll) {
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec.Builder spec =
          new KeyGenParameterSpec.Builder(
                  ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .setUserAuthenticationRequired(true)
              .setInvalidatedByBiometricEnrollment(true);
      // On R and later a zero timeout with the strong class means each use of the key needs its
      // own biometric authentication.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
      }
      generator.init(spec.build());
      generator.generateKey();
    }
    SecretKey key = (SecretKey) store.getKey(ALIAS, null);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Encryption lets the provider pick a fresh IV, which enrollment reads back through getIV
    // after doFinal.
    if (enroll) cipher.init(Cipher.ENCRYPT_MODE, key);
    else
      // Decrypt with the IV saved at enrollment.
      cipher.init(
          Cipher.DECRYPT_MODE,
          key,
          new GCMParameterSpec(128, Base64.decode(prefs().getString("", ""), Base64.NO_WRAP)));
    return cipher;
  }

  /**
   * Busy is released before rejecting so the next call is not refused as busy.
   */
  private void fail(PluginCall call, String code) {
    busy.set(false);
    call.reject(code);
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    onUi(call, () -> start(call, true));
  }

  @PluginMethod
  public void login(PluginCall call) {
    onUi(call, () -> start(call, false));
  }

  /**
   * The cipher is initialised before the prompt because the CryptoObject must carry it, and the
   * key allows doFinal only after the user authenticates. Availability is checked before taking
   * busy, so that rejection leaves the flag untouched.
   */
  private void start(PluginCall call, boolean enroll) {
    if (!available()) {
      call.reject("BIOMETRIC_UNAVAILABLE");
      return;
    }
    if (!busy.compareAndSet(false, true)) {
      call.reject("BIOMETRIC_BUSY");
      return;
    }
    try {
      Cipher cipher = cipher(enroll);
      getActivity()
          .runOnUiThread(
              () -> {
                cancellation = new CancellationSignal();
                BiometricPrompt.Builder builder =
                    new BiometricPrompt.Builder(getContext())
                        .setTitle("SOLSAVIA")
                        .setSubtitle("Fingerprint / Anprent / Huella")
                        .setNegativeButton(
                            "Cancel / Anile / Cancelar",
                            getContext().getMainExecutor(),
                            (dialog, which) -> fail(call, "BIOMETRIC_CANCELLED"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  builder.setAllowedAuthenticators(
                      BiometricManager.Authenticators.BIOMETRIC_STRONG);
                }
                builder
                    .build()
                    .authenticate(
                        new BiometricPrompt.CryptoObject(cipher),
                        cancellation,
                        getContext().getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                          // Every prompt error, including user cancel and lockout, is reported as
                          // BIOMETRIC_CANCELLED.
                          @Override
                          public void onAuthenticationError(int code, CharSequence message) {
                            fail(call, "BIOMETRIC_CANCELLED");
                          }

                          @Override
                          public void onAuthenticationSucceeded(
                              BiometricPrompt.AuthenticationResult result) {
                            // The callback runs on the main executor, so the network call and
                            // doFinal move to the worker thread.
                            worker.execute(
                                () -> {
                                  try {
                                    Cipher authorized = result.getCryptoObject().getCipher();
                                    if (enroll) {
                                      // The enroll response must hold a credential string;
                                      // otherwise getString throws and the attempt ends as
                                      // BIOMETRIC_SETUP_REQUIRED with local data wiped.
                                      String credential =
                                          new JSONObject(api.biometric("enroll", "{}"))
                                              .getString("credential");
                                      byte[] encrypted =
                                          authorized.doFinal(
                                              credential.getBytes(StandardCharsets.UTF_8));
                                      // IV and ciphertext are committed in one edit, so status
                                      // sees enabled only once both exist; a failed commit throws
                                      // and wipes them.
                                      boolean saved =
                                          prefs()
                                              .edit()
                                              .putString(
                                                  "",
                                                  Base64.encodeToString(
                                                      authorized.getIV(), Base64.NO_WRAP))
                                              .putString(
                                                  "ciphertext",
                                                  Base64.encodeToString(
                                                      encrypted, Base64.NO_WRAP))
                                              .commit();
                                      if (!saved) throw new Exception("STORAGE");
                                    } else {
                                      // A missing or altered ciphertext fails GCM tag checking in
                                      // doFinal and ends as BIOMETRIC_SETUP_REQUIRED, clearing the
                                      // enrollment.
                                      byte[] encrypted =
                                          Base64.decode(
                                              prefs().getString("ciphertext", ""),
                                              Base64.NO_WRAP);
                                      String credential =
                                          new String(
                                              authorized.doFinal(encrypted), StandardCharsets.UTF_8);
                                      api.biometric(
                                          "login",
                                          new JSONObject()
                                              .put("credential", credential)
                                              .toString());
                                    }
                                    busy.set(false);
                                    call.resolve();
                                  } catch (Exception error) {
                                    // API failures keep their server code; anything else, such as
                                    // a keystore or JSON error, becomes BIOMETRIC_SETUP_REQUIRED.
                                    // Only the expired and setup-required codes wipe the
                                    // enrollment, so other server errors leave it in place for
                                    // another try.
                                    String code =
                                        error instanceof SellerApiClient.ApiException
                                            ? ((SellerApiClient.ApiException) error).code
                                            : "BIOMETRIC_SETUP_REQUIRED";
                                    if (code.equals("BIOMETRIC_SIGN_IN_EXPIRED")
                                        || code.equals("BIOMETRIC_SETUP_REQUIRED"))
                                      clearLocal();
                                    fail(call, code);
                                  }
                                });
                          }
                        });
              });
    } catch (Exception error) {
      // Reached when the key is missing or invalidated or the cipher cannot be set up; the prompt
      // posted to the UI thread runs later and is outside this catch.
      clearLocal();
      fail(call, "BIOMETRIC_SETUP_REQUIRED");
    }
  }

  @PluginMethod
  public void disable(PluginCall call) {
    onUi(call, () -> disableNative(call));
  }

  /**
   * Local data is wiped only after the server accepts the revoke; any failure keeps the enrollment
   * and rejects with PASSWORD_SIGN_IN_REQUIRED.
   */
  private void disableNative(PluginCall call) {
    if (!busy.compareAndSet(false, true)) {
      call.reject("BIOMETRIC_BUSY");
      return;
    }
    worker.execute(
        () -> {
          try {
            api.biometric("revoke", "{}");
            clearLocal();
            busy.set(false);
            call.resolve();
          } catch (Exception error) {
            fail(call, "PASSWORD_SIGN_IN_REQUIRED");
          }
        });
  }

  /**
   * Hands UiPluginCall a main-thread executor, a check that the activity is alive and the web view
   * is on https at localhost with no user info and no port or 443, the action, and call::reject.
   */
  private void onUi(PluginCall call, Runnable action) {
    UiPluginCall.execute(
        task -> getBridge().executeOnMainThread(task),
        () -> {
          if (getActivity() == null
              || getActivity().isFinishing()
              || getActivity().isDestroyed()) return false;
          String address = getBridge().getWebView().getUrl();
          if (address == null) return false;
          Uri uri = Uri.parse(address);
          return "https".equals(uri.getScheme())
              && "localhost".equals(uri.getHost())
              && (uri.getPort() == -1 || uri.getPort() == 443)
              && uri.getUserInfo() == null;
        },
        action,
        call::reject);
  }

  @Override
  protected void handleOnDestroy() {
    // The pending prompt is cancelled first; shutdown stops new worker tasks but lets one already
    // queued finish.
    if (cancellation != null) cancellation.cancel();
    worker.shutdown();
    super.handleOnDestroy();
  }
}
