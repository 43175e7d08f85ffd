/*
 * A checked exception that carries a numeric error code beside its message, both kept as given to
 * the constructor.
 */
package no.valritia.ntl.bridge;

public class BridgeError extends Exception {
	private int errorCode;
	private String errorMessage;

	public BridgeError(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
