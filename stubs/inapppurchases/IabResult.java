package inapppurchases;

/**
 * Stand-in for the billing helper's result: a store response code (0 is success) and a message.
 */
public class IabResult {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    /**
     * Unlike the real result, no getResponse or getMessage gives these out.
     */
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
