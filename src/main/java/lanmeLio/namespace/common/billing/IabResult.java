/*
 * Pairs a response code with a message. Success means exactly code 0, so any other code, such as 1
 * or 3 from IabHelper, counts as failure.
 */
package lanmeLio.namespace.common.billing;

/**
 * Part of the stand-in for Google Play billing (see IabHelper), which can't be had in this build.
 * Outcome of a billing operation: a response code (0 = OK) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
