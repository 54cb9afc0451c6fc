/*
 * Builds a fixed US-ASCII test slip marked as not valid and as creating no sale; only 50, 58 and
 * 80 mm widths are accepted, and the width appears only in the PAPER line.
 */
package com.solsavia.seller;

import java.nio.charset.StandardCharsets;

final class PrinterTestReceipt {
  static byte[] bytes(int width) {
    if (width != 50 && width != 58 && width != 80)
      throw new IllegalArgumentException("INVALID_PAPER_WIDTH");
    String text =
        "SOLSAVIA\n"
            + "PRINTER TEST / TES\n"
            + "NOT VALID / PA VALAB\n"
            + "NO VALIDO\n"
            + "PAPER: "
            + width
            + " mm\n"
            + "------------------------\n"
            + "PLAY              AMOUNT\n"
            + "00                  0.50\n"
            + "012                 0.50\n"
            + "12x34               2.00\n"
            + "------------------------\n"
            + "TOTAL TEST      3.00 USD\n"
            + "NO SALE WAS CREATED\n\n\n\n";
    return text.getBytes(StandardCharsets.US_ASCII);
  }
}
