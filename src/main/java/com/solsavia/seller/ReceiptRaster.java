/*
 * Packs ARGB pixels into a GS v 0 raster command, one bit per dot, with the image centred on a
 * full 384-dot line.
 */
package com.solsavia.seller;

final class ReceiptRaster {
  static byte[] encode(int width, int height, int[] pixels) {
    if (width < 1
        || width > 128
        || height < 1
        || height > 128
        || pixels.length != width * height) {
      throw new IllegalArgumentException();
    }
    // Full 384-dot print line, 8 dots per byte.
    int widthBytes = 48;
    byte[] image = new byte[8 + widthBytes * height];
    image[0] = 0x1D;
    image[1] = 'v';
    image[2] = '0';
    image[3] = 0;
    image[4] = (byte) widthBytes;
    image[5] = 0;
    image[6] = (byte) height;
    image[7] = 0;
    // Example: width 100 gives offset 142, so x = 0 lands in byte 17 with mask 0x02.
    int offset = (384 - width) / 2;
    for (int y = 0; y < height; y += 1) {
      for (int x = 0; x < width; x += 1) {
        int pixel = pixels[y * width + x];
        int alpha = (pixel >>> 24) & 0xff;
        int red = (pixel >>> 16) & 0xff;
        int green = (pixel >>> 8) & 0xff;
        int blue = pixel & 0xff;
        int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
        // Pixels are blended over white before thresholding: a fully transparent pixel gives 255
        // and never prints, while an opaque mid-grey of 128 falls under 160 and prints.
        int composited = (luminance * alpha + 255 * (255 - alpha)) / 255;
        if (composited < 160) {
          int raster = offset + x;
          image[8 + y * widthBytes + raster / 8] |= 0x80 >>> (raster % 8);
        }
      }
    }
    return image;
  }
}
