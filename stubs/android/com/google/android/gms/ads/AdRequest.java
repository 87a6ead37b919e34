// Stand-in for Google Mobile Ads' AdRequest (ad service): a request for an ad, which is never
// filled here.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
