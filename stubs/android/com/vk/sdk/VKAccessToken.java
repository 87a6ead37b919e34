// Stand-in for the VK SDK's VKAccessToken (sign-in service): the token of the account that
// signed in, made by VKSdk.onActivityResult from the sign-in result intent. Tokens are kept in
// memory only, for the life of the process.
package com.vk.sdk;

import android.content.Context;

public class VKAccessToken {

    private static VKAccessToken current;

    public String accessToken;
    public String userId;
    public String email;

    VKAccessToken(String accessToken, String userId, String email) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    static void setCurrentToken(VKAccessToken token) {
        current = token;
    }

    // Nothing is stored in SharedPreferences by this stand-in: this answers with the token of
    // the current sign-in (null before any), whatever the key.
    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        return current;
    }
}
