// Stand-in for the in-app billing helper's IabResult (billing service): the outcome of a billing
// call, a response code (0 = OK, see IabHelper's BILLING_RESPONSE_* constants) and a message.
// Public so that a test's IabHelper subclass can report a paid purchase: new IabResult(0, "OK").
package com.example.android.trivialdrivesample.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
