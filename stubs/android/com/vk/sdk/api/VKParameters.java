// Stand-in for the VK SDK's VKParameters (sign-in service's requests): request parameters made
// from name, value pairs.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static VKParameters from(Object... nameValuePairs) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            parameters.put(String.valueOf(nameValuePairs[i]), nameValuePairs[i + 1]);
        }
        return parameters;
    }
}
