/*
 * Sets up the boot session before registering the printer, biometric and speech plugins, all ahead
 * of the bridge's own creation.
 */
package com.solsavia.seller;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle state) {
    AppBootSession.initialize(getApplicationContext());
    registerPlugin(SolsaviaPrinterPlugin.class);
    registerPlugin(BiometricLoginPlugin.class);
    registerPlugin(SpeechInputPlugin.class);
    super.onCreate(state);
  }
}
