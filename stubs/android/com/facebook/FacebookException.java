// Stand-in for the Facebook SDK's FacebookException (sign-in service): the error a failed
// sign-in reports to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
