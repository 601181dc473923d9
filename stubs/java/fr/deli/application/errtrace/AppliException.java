// Stand-in for the application framework's checked error type.
package fr.deli.application.errtrace;

public class AppliException extends Exception {

	public AppliException(String message) {
		super(message);
	}

	public AppliException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Reports the error on stderr. */
	public void process() {
		printStackTrace();
	}
}
