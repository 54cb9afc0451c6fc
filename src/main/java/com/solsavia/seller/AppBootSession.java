/*
 * Ties a random secret to the current device boot: initialize compares the system boot count with
 * the stored one and, on a change, expires the session cookie, wipes the biometric-login
 * preferences and commits a fresh secret; header returns the cached result, or null when the count
 * is unreadable or negative or the save fails.
 */
package com.solsavia.seller;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import java.security.SecureRandom;

final class AppBootSession {
  private static String secret;

  static synchronized void initialize(Context context) {
    final int boot;
    try {
      boot =
          Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    } catch (RuntimeException error) {
      secret = null;
      return;
    }
    SharedPreferences preferences =
        context.getSharedPreferences("app-boot-session", Context.MODE_PRIVATE);
    if (boot < 0) {
      secret = null;
      return;
    }
    // The -2 default never matches a valid count, so a first launch also rotates the secret.
    if (preferences.getInt("boot", -2) != boot) {
      // New device boot: drop the session cookie and stored biometric login, then rotate the secret.
      CookieManager cookies = CookieManager.getInstance();
      cookies.setCookie(
          "https://api.seller.example/",
          "__Host-borlette_session=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Strict");
      cookies.flush();
      context.getSharedPreferences("biometric-login", Context.MODE_PRIVATE)
          .edit()
          .clear()
          .commit();
      // 32 random bytes encode to 43 characters without padding.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      String value =
          Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      if (!preferences.edit().putInt("boot", boot).putString("secret", value).commit()) {
        secret = null;
        return;
      }
    }
    secret = preferences.getString("secret", null);
  }

  static synchronized String header() {
    return secret;
  }
}
