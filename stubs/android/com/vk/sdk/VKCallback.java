// Stand-in for the VK SDK's VKCallback (sign-in service): what the app hears back from a
// sign-in (see VKSdk).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {

    void onResult(T result);

    void onError(VKError error);
}
