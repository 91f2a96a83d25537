package at.meldalin.mobilemail.billing.v3;


/**
 * Exception thrown when something went wrong with in-app billing.
 * It carries the {@link BillingResult} describing the failure.
 */
@SuppressWarnings("serial")
public class IabException extends Exception {
	/**
	 * The billing result that caused this exception; getResult returns it.
	 */
	BillingResult result;

	public IabException(BillingResult r) {
		this(r, null);
	}

	public IabException(int code, String message) {
		this(new BillingResult(code, message));
	}

	public IabException(BillingResult r, Exception inner) {
		// The exception message is taken from the result, so r must not be null.
		super(r.getMessage(), inner);
		result = r;
	}

	public IabException(int code, String message, Exception inner) {
		// Builds the result from code and message and keeps the inner exception as cause.
		this(new BillingResult(code, message), inner);
	}

	public BillingResult getResult(){
		return result;
	}
}
