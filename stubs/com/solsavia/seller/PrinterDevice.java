// Stand-in for the Bluetooth printer's end of the link (a device): each RFCOMM socket that the app
// opens is a new one on the device that it was opened on, as on a phone (Robolectric's own device
// shadow hands out one shared socket that knows no device). What the printer got is read from it.
package com.solsavia.seller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The UUID argument is never used, so the socket is the same whatever service record is asked for.
 */
@Implements(BluetoothDevice.class)
public class PrinterDevice extends ShadowBluetoothDevice {
  @RealObject private BluetoothDevice device;

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
    return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create", ClassParameter.from(BluetoothDevice.class, device));
  }
}
