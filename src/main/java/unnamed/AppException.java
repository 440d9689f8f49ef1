package unnamed;

public class AppException extends Exception {
	public AppException() {
		super();
	}

	/**
	 * The message is not passed to super, so getMessage() returns null for this constructor.
	 */
	public AppException(String message) {
	}
}
