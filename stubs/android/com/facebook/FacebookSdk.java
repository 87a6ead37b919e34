// Stand-in for the Facebook SDK's FacebookSdk (sign-in service): setup is a no-op, since the
// sign-in service is not rebuilt here (see CallbackManager for how a sign-in is answered).
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
