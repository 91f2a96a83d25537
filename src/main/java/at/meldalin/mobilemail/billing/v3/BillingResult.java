package at.meldalin.mobilemail.billing.v3;

/**
 * The outcome of one in-app billing call: the Play billing response code (0 ok, 1 user canceled,
 * 7 item already owned, ...) or one of the helper's own negative codes, and a text for the log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // The code is appended: "Success." with 0 becomes "Success. (response: 0)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
