/*
 * Turns a saved receipt into one ESC/POS byte stream: printer reset and font selection, the first
 * line of the SavedReceipt text, an optional PNG logo rasterised by ReceiptRaster, the remaining
 * lines with the ticket number and TOTAL lines in bold, and a final paper feed. Any invalid logo
 * aborts the whole job with an exception.
 */
package com.solsavia.seller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ReceiptPrintJob {
  static byte[] bytes(JSONObject receipt, boolean copy) throws Exception {
    ByteArrayOutputStream job = new ByteArrayOutputStream();
    job.write(new byte[] {0x1B, '@'});
    job.write(new byte[] {0x1B, 'M', 0});
    String text = SavedReceipt.text(receipt, copy);
    // With no newline, split is -1, so the head is empty and the whole text goes through the line
    // loop.
    int split = text.indexOf('\n');
    job.write(text.substring(0, split + 1).getBytes(StandardCharsets.US_ASCII));
    String logo = receipt.optString("logoDataUrl", "");
    // A literal "null" string counts as no logo.
    if (!logo.isEmpty() && !logo.equals("null")) {
      String prefix = "data:image/png;base64,";
      if (!logo.startsWith(prefix) || logo.length() > 64022)
        throw new IllegalArgumentException();
      byte[] png = Base64.decode(logo.substring(prefix.length()), Base64.NO_WRAP);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
      // The bounds-only decode reads the size without allocating pixels, so images over the
      // 128-dot limit that ReceiptRaster enforces fail before full decoding.
      if (bounds.outWidth < 1
          || bounds.outWidth > 128
          || bounds.outHeight < 1
          || bounds.outHeight > 128)
        throw new IllegalArgumentException();
      Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
      if (bitmap == null) throw new IllegalArgumentException();
      try {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        job.write(ReceiptRaster.encode(bitmap.getWidth(), bitmap.getHeight(), pixels));
        job.write('\n');
      } finally {
        bitmap.recycle();
      }
    }
    for (String line : text.substring(split + 1).split("\n")) {
      if (line.equals("--------------------------------")) job.write(new byte[] {});
      // getString throws when ticketNumber is absent, failing the job.
      boolean emphasized =
          line.equals(receipt.getString("ticketNumber")) || line.startsWith("TOTAL ");
      if (emphasized) job.write(new byte[] {0x1B, 'E', 1});
      job.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
      if (emphasized) job.write(new byte[] {0x1B, 'E', 0});
    }
    job.write("\n\n\n\n\n\n".getBytes(StandardCharsets.US_ASCII));
    return job.toByteArray();
  }
}
