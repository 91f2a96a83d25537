package at.meldalin.mobilemail.billing.v3;

/**
 * Exception thrown when Base64 decoding fails.
 */

@SuppressWarnings("serial")
public class Base64DecoderException extends Exception {
	public Base64DecoderException() {
		super();
	}

	/**
	 * Carries a message describing the decoding failure.
	 */
	public Base64DecoderException(String s) {
		super(s);
	}
}
