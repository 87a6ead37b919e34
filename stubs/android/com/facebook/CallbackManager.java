// Stand-in for the Facebook SDK's CallbackManager (sign-in service). The sign-in service is not
// rebuilt here: a click on LoginButton starts an activity for result with an Intent of action
// ACTION_LOGIN (extra EXTRA_PERMISSIONS: the read permissions asked for, a String ArrayList) and
// request code LOGIN_REQUEST_CODE. Nothing on this machine answers it; whoever plays the social
// network (a test) sends back the result, and the activity passes it to onActivityResult here.
//
// The result intent, for resultCode Activity.RESULT_OK, carries the signed-in account as
// String extras:
//   EXTRA_TOKEN      the access token (required: without it the sign-in ends in onError)
//   EXTRA_USER_ID    the account id           (profile key "id")
//   EXTRA_FIRST_NAME the first name           (profile key "first_name")
//   EXTRA_GENDER     "male" or "female"       (profile key "gender")
//   EXTRA_EMAIL      the e-mail               (profile key "email")
//   EXTRA_BIRTHDAY   the birthday, MM/DD/YYYY (profile key "birthday")
// and optionally EXTRA_DECLINED_PERMISSIONS (a String array). Profile fields left out are
// missing from the profile, as when their permission is declined. With RESULT_OK the token
// becomes AccessToken.getCurrentAccessToken() and the registered callback gets onSuccess; any
// other result code gives onCancel. GraphRequest answers "/me" with the profile fields.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 7001;
    public static final String ACTION_LOGIN = "com.facebook.stub.action.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stub.extra.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.stub.extra.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.stub.extra.USER_ID";
    public static final String EXTRA_FIRST_NAME = "com.facebook.stub.extra.FIRST_NAME";
    public static final String EXTRA_GENDER = "com.facebook.stub.extra.GENDER";
    public static final String EXTRA_EMAIL = "com.facebook.stub.extra.EMAIL";
    public static final String EXTRA_BIRTHDAY = "com.facebook.stub.extra.BIRTHDAY";
    public static final String EXTRA_DECLINED_PERMISSIONS =
            "com.facebook.stub.extra.DECLINED_PERMISSIONS";

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    // Called by LoginButton.registerCallback.
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (loginCallback != null) {
                loginCallback.onCancel();
            }
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (token == null || token.isEmpty()) {
            if (loginCallback != null) {
                loginCallback.onError(new FacebookException("The sign-in result has no token"));
            }
            return true;
        }
        Set<String> declined = new HashSet<String>();
        String[] declinedExtra = data.getStringArrayExtra(EXTRA_DECLINED_PERMISSIONS);
        if (declinedExtra != null) {
            declined.addAll(Arrays.asList(declinedExtra));
        }
        JSONObject profile = new JSONObject();
        try {
            putIfPresent(profile, "id", data.getStringExtra(EXTRA_USER_ID));
            putIfPresent(profile, "first_name", data.getStringExtra(EXTRA_FIRST_NAME));
            putIfPresent(profile, "gender", data.getStringExtra(EXTRA_GENDER));
            putIfPresent(profile, "email", data.getStringExtra(EXTRA_EMAIL));
            putIfPresent(profile, "birthday", data.getStringExtra(EXTRA_BIRTHDAY));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AccessToken accessToken = new AccessToken(token, declined, profile);
        AccessToken.setCurrentAccessToken(accessToken);
        if (loginCallback != null) {
            loginCallback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }

    private static void putIfPresent(JSONObject object, String key, String value)
            throws JSONException {
        if (value != null) {
            object.put(key, value);
        }
    }
}
