package velrelin.ru.mydating_c4;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The ad banner of the screens that have one.
 */
public class Ads {

    /**
     * Loads an ad into the activity's banner view (R.id.banner).
     */
    public static void showBanner(Activity activity) {
        AdView adView = (AdView) activity.findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
