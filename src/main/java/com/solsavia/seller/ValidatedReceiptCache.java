/*
 * Holds one receipt under one id. It can be taken only once, only for a matching id, and only
 * within 15 seconds of put; the synchronized methods share this state.
 */
package com.solsavia.seller;

final class ValidatedReceiptCache {
  private static final long TTL_MILLISECONDS = 15_000L;
  private String id;
  private String receipt;
  private long at;

  synchronized void clear() {
    id = null;
    receipt = null;
    at = 0;
  }

  synchronized void put(String activeId, String activeReceipt, long now) {
    id = activeId;
    receipt = activeReceipt;
    at = now;
  }

  synchronized String take(String requestedId, long now) {
    if (receipt == null) return null;
    // A now that is earlier than at, such as after the clock moves back, also expires the entry.
    if (now < at || now - at >= TTL_MILLISECONDS) { clear(); return null; }
    // A wrong id returns null but leaves the entry in place for the right id.
    if (!requestedId.equals(id)) return null;
    String consumed = receipt;
    clear();
    return consumed;
  }
}
