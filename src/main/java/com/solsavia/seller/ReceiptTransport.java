/*
 * Sends a receipt in 128-byte chunks, flushing each one and pausing 100 ms per newline it holds,
 * with a 100 ms floor, then waits a fixed drain time; timeoutMillis adds the same pauses to the
 * drain and a 30-second margin. Example: 300 bytes with no newlines pause 100 ms three times, so
 * the budget is 32,800 ms.
 */
package com.solsavia.seller;

import java.io.OutputStream;

/** Paced receipt writer and its wall-clock budget. */
final class ReceiptTransport {
  static final int CHUNK_BYTES = 128;
  static final long DRAIN_MS = 2500L;

  interface Pause {
    void sleep(long milliseconds) throws InterruptedException;
  }

  static long delay(byte[] data, int offset, int length) {
    int lines = 0;
    for (int index = offset; index < offset + length; index += 1) {
      if (data[index] == '\n') lines += 1;
    }
    return Math.max(100L, lines * 100L);
  }

  static long timeoutMillis(byte[] data) {
    long timeout = DRAIN_MS + 30_000L;
    for (int offset = 0; offset < data.length; offset += CHUNK_BYTES) {
      timeout += delay(data, offset, Math.min(CHUNK_BYTES, data.length - offset));
    }
    return timeout;
  }

  static void write(OutputStream output, byte[] data, Pause pause) throws Exception {
    for (int offset = 0; offset < data.length; offset += CHUNK_BYTES) {
      // Interruption is checked only between chunks.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      int length = Math.min(CHUNK_BYTES, data.length - offset);
      output.write(data, offset, length);
      output.flush();
      pause.sleep(delay(data, offset, length));
    }
    pause.sleep(DRAIN_MS);
  }
}
