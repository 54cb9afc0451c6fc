/*
 * Caches a single open connection and the address it was opened for: acquire reuses it while the
 * address matches and the State still reports it connected, and otherwise closes it and opens a
 * new one through the Factory.
 */
package com.solsavia.seller;

final class PrinterConnection<T> {
  interface Factory<T> {
    T open(String address) throws Exception;
  }

  interface State<T> {
    boolean connected(T connection);

    void close(T connection) throws Exception;
  }

  private final Factory<T> factory;
  private final State<T> state;
  private T connection;
  private String address;

  PrinterConnection(Factory<T> factory, State<T> state) {
    this.factory = factory;
    this.state = state;
  }

  T acquire(String requested) throws Exception {
    if (connection != null && requested.equals(address) && state.connected(connection)) {
      return connection;
    }
    // If open then throws, both fields are already null, so no stale connection remains.
    clear();
    connection = factory.open(requested);
    address = requested;
    return connection;
  }

  boolean connected(String requested) {
    return connection != null && requested.equals(address) && state.connected(connection);
  }

  void clear() {
    T old = connection;
    connection = null;
    address = null;
    if (old != null) {
      try {
        state.close(old);
      } catch (Exception ignored) {
        // Best-effort cleanup only.
      }
    }
  }
}
