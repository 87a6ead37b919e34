// Stand-in for the Facebook SDK's FacebookCallback (sign-in service): what the app hears back
// from a sign-in (see CallbackManager).
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
