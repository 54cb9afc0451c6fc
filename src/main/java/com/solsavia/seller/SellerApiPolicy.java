/*
 * Decides, from fixed regular expressions, whether a method and path pair may go to the seller
 * API; any other method is refused.
 */
package com.solsavia.seller;

/**
 * The method and path pairs that the app sends to the seller API. An id taken from the caller
 * passes only in the form that it holds: a UUID for a ticket, a yyyy-MM-dd day for a report.
 */
final class SellerApiPolicy {
  static boolean allowed(String method, String path) {
    // matches() must fit the whole path, so extra segments or a query fail.
    if ("GET".equals(method))
      return path.matches("seller/tickets/\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}/receipt")
          || path.matches("seller/reports/[0-9]{4}-[0-9]{2}-[0-9]{2}");
    return "POST".equals(method)
        && path.matches("auth/(login|logout|change-password)|tickets/batch(\\?receipt=1)?|tickets/validate");
  }
}
