/*
 * Subclass of AppException; neither constructor forwards its string argument.
 */
package unnamed;

public class NoMoreRecordsException extends AppException {

  public NoMoreRecordsException (String string) {
  }

  public NoMoreRecordsException() {
  }
}
