// Stand-in for the WebView's ServiceWorkerController, which Capacitor calls at start.
package com.solsavia.seller;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    // Returns null in this stub, unlike Android, which returns a settings object.
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
