/*
 * Runs a plugin body on the UI thread, but only when the local app is active, and turns failures
 * into rejection codes. A SecurityException becomes BLUETOOTH_PERMISSION_DENIED. Any other runtime
 * exception, in the body or when handing off to the UI thread, becomes ANDROID_ACTION_UNAVAILABLE.
 */
package com.solsavia.seller;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class UiPluginCall {
  static void execute(
    Consumer<Runnable> runOnUiThread,
    BooleanSupplier localAppActive,
    Runnable body,
    Consumer<String> reject
  ) {
    try {
      runOnUiThread.accept(() -> {
        try {
          // Checked inside the posted task, so it sees the state when the task runs, not when it
          // was queued.
          if (!localAppActive.getAsBoolean()) {
            reject.accept("LOCAL_APP_REQUIRED");
            return;
          }
          body.run();
        } catch (SecurityException missingBluetoothPermission) {
          reject.accept("BLUETOOTH_PERMISSION_DENIED");
        } catch (RuntimeException nativeFailure) {
          reject.accept("ANDROID_ACTION_UNAVAILABLE");
        }
      });
    } catch (RuntimeException uiUnavailable) {
      reject.accept("ANDROID_ACTION_UNAVAILABLE");
    }
  }
}
