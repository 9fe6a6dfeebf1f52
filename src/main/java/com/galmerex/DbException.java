/*
 * Checked exception carrying only a message; Record's methods declare it.
 */
package com.galmerex;

public class DbException extends Exception {
  public DbException(String message) {
    super(message);
  }
}
