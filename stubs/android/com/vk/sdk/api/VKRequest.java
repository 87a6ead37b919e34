// Stand-in for the VK SDK's VKRequest (sign-in service's requests). Only "account.getProfileInfo"
// is known: after a sign-in (see VKSdk) it answers onComplete with
// {"response": {"first_name": ..., "bdate": ..., "sex": ...}} (the fields the sign-in result
// gave). Before any sign-in, or for any other method, the listener gets onError.
// executeWithListener calls back at once, on the calling thread.
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    private final String methodName;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
    }

    public void executeWithListener(VKRequestListener listener) {
        if (!"account.getProfileInfo".equals(methodName)) {
            listener.onError(new VKError(VKError.UNKNOWN_METHOD, "Unknown method " + methodName));
            return;
        }
        JSONObject profile = VKSdk.profileInfo();
        if (profile == null) {
            listener.onError(new VKError(VKError.NO_TOKEN, "Not signed in"));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("response", new JSONObject(profile.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(new VKResponse(json));
    }
}
