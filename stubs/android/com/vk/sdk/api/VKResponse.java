// Stand-in for the VK SDK's VKResponse (sign-in service's requests): the JSON answer of a
// VKRequest.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
