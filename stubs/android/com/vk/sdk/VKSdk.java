// Stand-in for the VK SDK's VKSdk (sign-in service). The sign-in service is not rebuilt here:
// login(activity, scope...) starts an activity for result with an Intent of action ACTION_LOGIN
// (extra EXTRA_SCOPE: the scope asked for, a String array) and request code LOGIN_REQUEST_CODE.
// Nothing on this machine answers it; whoever plays the social network (a test) sends back the
// result, and the activity passes it to onActivityResult here.
//
// The result intent, for resultCode Activity.RESULT_OK, carries the signed-in account:
//   EXTRA_TOKEN      String, the access token (required: without it the sign-in ends in onError)
//   EXTRA_USER_ID    String, the account id
//   EXTRA_EMAIL      String, the e-mail
//   EXTRA_FIRST_NAME String, the first name          (profile key "first_name")
//   EXTRA_BIRTHDAY   String, the birthday, D.M.YYYY   (profile key "bdate")
//   EXTRA_SEX        int (or String): 1 female, 2 male, 0 not given (profile key "sex")
// onActivityResult returns false for any other request code. For its own code it returns true;
// with RESULT_OK and a token it sets VKAccessToken.currentToken() (accessToken, userId, email)
// and calls onResult; otherwise onError. Afterwards VKRequest "account.getProfileInfo" answers
// with {"response": {...}} holding the profile fields given (those left out are missing).
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

public class VKSdk {

    public static final int LOGIN_REQUEST_CODE = 7002;
    public static final String ACTION_LOGIN = "com.vk.sdk.stub.action.LOGIN";
    public static final String EXTRA_SCOPE = "com.vk.sdk.stub.extra.SCOPE";
    public static final String EXTRA_TOKEN = "com.vk.sdk.stub.extra.TOKEN";
    public static final String EXTRA_USER_ID = "com.vk.sdk.stub.extra.USER_ID";
    public static final String EXTRA_EMAIL = "com.vk.sdk.stub.extra.EMAIL";
    public static final String EXTRA_FIRST_NAME = "com.vk.sdk.stub.extra.FIRST_NAME";
    public static final String EXTRA_BIRTHDAY = "com.vk.sdk.stub.extra.BIRTHDAY";
    public static final String EXTRA_SEX = "com.vk.sdk.stub.extra.SEX";

    private static JSONObject profileInfo;

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_SCOPE, scope);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    @SuppressWarnings("deprecation")
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new VKError(VKError.CANCELED, "Sign-in canceled"));
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (token == null || token.isEmpty()) {
            callback.onError(new VKError(VKError.NO_TOKEN, "The sign-in result has no token"));
            return true;
        }
        JSONObject profile = new JSONObject();
        try {
            if (data.hasExtra(EXTRA_FIRST_NAME)) {
                profile.put("first_name", data.getStringExtra(EXTRA_FIRST_NAME));
            }
            if (data.hasExtra(EXTRA_BIRTHDAY)) {
                profile.put("bdate", data.getStringExtra(EXTRA_BIRTHDAY));
            }
            if (data.hasExtra(EXTRA_SEX)) {
                profile.put("sex", data.getExtras().get(EXTRA_SEX));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        profileInfo = profile;
        VKAccessToken accessToken = new VKAccessToken(token,
                data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_EMAIL));
        VKAccessToken.setCurrentToken(accessToken);
        callback.onResult(accessToken);
        return true;
    }

    // For VKRequest: the profile fields of the signed-in account, or null before any sign-in.
    public static JSONObject profileInfo() {
        return profileInfo;
    }
}
