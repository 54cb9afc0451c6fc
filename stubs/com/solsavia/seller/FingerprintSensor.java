// Stand-in for the phone's fingerprint sensor (a device): each prompt is answered at once as the
// next touch was set, a match handing back the CryptoObject that the prompt was given (Robolectric's
// own prompt answers with none).
package com.solsavia.seller;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The CancellationSignal is never read, so a prompt can't be cancelled, unlike the real
 * BiometricPrompt.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  static volatile boolean nextTouchMatches = true;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    boolean matches = nextTouchMatches;
    executor.execute(() -> {
      if (matches) callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
      else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    });
  }
}
