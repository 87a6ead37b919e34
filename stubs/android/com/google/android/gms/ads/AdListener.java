// Stand-in for Google Mobile Ads' AdListener (ad service): an empty callback for the app to
// override. No ad ever loads here, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
