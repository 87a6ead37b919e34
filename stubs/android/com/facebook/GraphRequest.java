// Stand-in for the Facebook SDK's GraphRequest (sign-in service's profile requests). Only the
// signed-in account's own profile ("/me" or "me") is known: it answers with that account's
// fields from its AccessToken (keys id, first_name, gender, email, birthday: those the sign-in
// result carried). With a "fields" parameter (comma-separated), only those of the fields asked
// for are returned; without it, all known fields. Any other path, or no token, answers with a
// null JSON object. executeAsync calls back at once, on the calling thread.
package com.facebook;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        GraphResponse response = new GraphResponse(answer());
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private JSONObject answer() {
        if (accessToken == null || accessToken.profile == null) {
            return null;
        }
        if (!"me".equals(graphPath) && !"/me".equals(graphPath)) {
            return null;
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        JSONObject result = new JSONObject();
        try {
            if (fields == null) {
                Iterator<String> keys = accessToken.profile.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, accessToken.profile.get(key));
                }
            } else {
                for (String field : fields.split(",")) {
                    String key = field.trim();
                    if (accessToken.profile.has(key)) {
                        result.put(key, accessToken.profile.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }
}
