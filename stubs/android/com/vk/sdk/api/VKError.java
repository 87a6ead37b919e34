// Stand-in for the VK SDK's VKError (sign-in service): why a sign-in or a request failed.
package com.vk.sdk.api;

public class VKError {

    public static final int CANCELED = 1;
    public static final int NO_TOKEN = 2;
    public static final int UNKNOWN_METHOD = 3;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + ": " + errorMessage;
    }
}
