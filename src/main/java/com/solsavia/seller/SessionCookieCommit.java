/*
 * Submits each Set-Cookie value through a writer that the caller supplies, then blocks until every
 * write reports back or the timeout passes. Each value gets a callback that acts only once, so a
 * duplicate report cannot count the latch down twice. Returns false on a timeout or on any write
 * that is not reported as true. An empty list returns true without flushing.
 */
package com.solsavia.seller;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class SessionCookieCommit {
  static boolean commit(
    List<String> setCookieValues,
    BiConsumer<String, Consumer<Boolean>> submit,
    Runnable flush,
    long timeoutMilliseconds
  ) throws InterruptedException {
    if (setCookieValues.isEmpty()) return true;
    final CountDownLatch pending = new CountDownLatch(setCookieValues.size());
    final AtomicBoolean success = new AtomicBoolean(true);
    for (String setCookie : setCookieValues) {
      final AtomicBoolean completed = new AtomicBoolean(false);
      final Consumer<Boolean> callback = accepted -> {
        if (!completed.compareAndSet(false, true)) return;
        // A null or false result both count as failure.
        if (!Boolean.TRUE.equals(accepted)) success.set(false);
        pending.countDown();
      };
      try {
        submit.accept(setCookie, callback);
      } catch (RuntimeException failure) {
        callback.accept(false);
      }
    }
    if (!pending.await(timeoutMilliseconds, TimeUnit.MILLISECONDS) || !success.get()) return false;
    // Runs only when every write succeeded, so a partial set is never flushed here.
    flush.run();
    return true;
  }
}
