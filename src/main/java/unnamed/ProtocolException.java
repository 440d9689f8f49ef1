/*
 * Checked exception; the string constructor passes its message to Exception.
 */
package unnamed;

public class ProtocolException extends Exception {

  public ProtocolException (String string) {
    super(string);
  }
  public ProtocolException () {
  }
}
