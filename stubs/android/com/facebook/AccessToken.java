// Stand-in for the Facebook SDK's AccessToken (sign-in service): the token of the account that
// signed in. CallbackManager makes it from the sign-in result intent and keeps it as the current
// token; it also carries that account's profile fields, which GraphRequest answers with.
package com.facebook;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Set<String> declinedPermissions;
    // The signed-in account's fields (id, first_name, gender, email, birthday: those given).
    final JSONObject profile;

    AccessToken(String token, Set<String> declinedPermissions, JSONObject profile) {
        this.token = token;
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
