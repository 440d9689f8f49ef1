package unnamed;

public class ProtocolException extends Exception {

  /**
   * The message argument is dropped, so getMessage returns null.
   */
  public ProtocolException (String string) {
  }
  public ProtocolException () {
  }
}
