// Stand-in for the Facebook SDK's AppEventsLogger (sign-in service's app event log):
// activateApp and deactivateApp are no-ops; no event is recorded or sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
