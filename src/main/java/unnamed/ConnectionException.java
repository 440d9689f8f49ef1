/*
 * Checked exception; neither constructor passes its string on to Exception.
 */
package unnamed;

public class ConnectionException extends Exception {
  public ConnectionException (String string) {
  }

  public ConnectionException () {
  }
}
