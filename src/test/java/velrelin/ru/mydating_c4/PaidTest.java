/*
 * Robolectric tests of the three paid screens, a raise in the list, VIP and a photo-feed place,
 * checked against the server. Each test first submits with the screen's own billing helper, which
 * must leave the account unchanged and show no toast, then swaps in PaidHelper so the purchase
 * reports success at once. The effect is then checked through a freshly built UsersActivity or a
 * direct post. users waits until the list reply carrying the push-token flag is applied, and
 * submitUnpaid idles the main looper past the pause before another purchase flow.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paid jobs: raise of position, VIP and a place in the photo feed. */
@RunWith(RobolectricTestRunner.class)
public class PaidTest {

    /** The billing service of a test: every purchase flow ends paid. */
    static class PaidHelper extends IabHelper {
        PaidHelper(Context context) {
            super(context, "");
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
            // The listener is called right away with an OK result and a Purchase for the same sku,
            // so the screen's success path runs with no activity result round trip.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "OK"), new Purchase(sku));
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An unpaid purchase: the stand-in answers not paid, no request goes out, nothing shows. */
    static void submitUnpaid(Runnable submit) throws Exception {
        // The sleep lets any background work start before the looper is idled, so a toast it
        // posted would fail the null check.
        submit.run();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // a new purchase flow may start 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The user list as the stored session sees it, once the reply that knows the push token is in. */
    static UsersActivity users(Intent intent) throws Exception {
        UsersActivity a = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
        // XmlGcmtokenflag equal to 1 together with a non-empty users list marks the reply as
        // applied; the sleep and idle let its posted UI work finish.
        TestSupport.waitFor(() -> a.XmlGcmtokenflag == 1 && !a.users.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Intent usersIntent(String key, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class);
        // Strings go in as String extras and every other value is cast to Integer, so a value of
        // another type throws ClassCastException.
        if (value instanceof String) intent.putExtra(key, (String) value);
        else intent.putExtra(key, (Integer) value);
        return intent;
    }

    /** The title of the first user row of a users reply of the server ("" without rows). */
    static String firstRowTitle(String reply) {
        // Index 0 holds the text before the first item and index 1, the first item, is skipped; a
        // reply with fewer than two items gives "".
        String[] items = reply.split("<item>");
        return items.length > 2 ? TestSupport.element(items[2], "title") : "";
    }

    @Test
    public void upPriceFollowsThePackAndOnlyAPaidRaiseLiftsTheUserToTheTop() throws Exception {
        String name = "Подъём" + System.nanoTime();
        TestSupport.storeSession(TestSupport.signUp(name, 1));
        UpActivity up = Robolectric.buildActivity(UpActivity.class).setup().get();
        // The one-raise pack starts checked; each click must update the price label, and the loop
        // ends back on that pack.
        assertTrue(up.radioButton_up1.isChecked());
        RadioButton[] packs = {up.radioButton_up3, up.radioButton_up5, up.radioButton_up10, up.radioButton_up1};
        int[] prices = {R.string.text_price_200, R.string.text_price_400, R.string.text_price_650, R.string.text_price_80};
        for (int i = 0; i < packs.length; i++) {
            packs[i].performClick();
            assertEquals(string(prices[i]), up.textView_up_text_price.getText().toString());
        }

        // The three-raise pack is chosen for the unpaid attempt.
        packs[0].performClick();
        submitUnpaid(() -> up.submit(null));
        // Two later sign-ups put other accounts ahead by date_vizit, so the first row belongs to
        // someone else unless a raise took effect.
        TestSupport.signUp("Позже", 2);
        String viewer = TestSupport.signUp("Зритель", 2);
        String reply = TestSupport.post("https://dating-app.example/api/dating/users", "session", viewer, "sort", "date_vizit", "p", "1");
        assertFalse(firstRowTitle(reply).startsWith(name));

        // From here on every purchase flow succeeds, so each submit goes on to the server request.
        up.mHelper = new PaidHelper(up);
        // a raise whose request fails says so
        TestSupport.withoutNetwork(() -> {
            up.submit(null);
            SettingsTest.waitForError();
            return null;
        });
        assertNull(shadowOf(up).getNextStartedActivity());
        // The same two-second wait as in submitUnpaid comes before the submit that must succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        up.submit(null);
        // Success shows only as the toast; the null check after it confirms the screen started
        // nothing.
        TestSupport.waitFor(() -> string(R.string.Your_anket_up).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(up).getNextStartedActivity());

        TestSupport.storeSession(viewer);
        UsersActivity list = users(usersIntent("sort", "date_vizit"));
        // Seen from another account the raised user heads the list; titles[0] matches
        // users.get(1), so users holds one entry ahead of the first titled row.
        assertTrue(list.titles[0], list.titles[0].startsWith(name + ","));
        assertEquals(list.titles[0], list.users.get(1).name);
    }

    @Test
    public void vipShowsTheStoredPromoAndAPaidTermMakesThePremiumThatHidesTheBanners() throws Exception {
        String session = TestSupport.signUp("Вип", 2);
        TestSupport.storeSession(session);
        UsersActivity before = users(new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class));
        // A new account starts without premium and sees the banner on both the list and the photos
        // screen.
        assertEquals(0, before.premium);
        assertEquals(View.VISIBLE, before.findViewById(R.id.banner).getVisibility());
        // The promo is read from preferences written while the list loaded; VipActivity must show
        // it rendered from HTML.
        String promo = TestSupport.prefs().getString("promo_vip", "");
        assertTrue(promo, promo.contains("<b>VIP-статус</b>"));
        PhotoseditActivity photos = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.banner).getVisibility());
        TestSupport.waitFor(() -> !photos.XmlSession.isEmpty());

        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals(Html.fromHtml(promo).toString(), vip.textView_PromoVip.getText().toString());
        // The 30-day term starts checked; the 90-day term is chosen, which sets the expiry checked
        // below.
        assertTrue(vip.radioButton_vip30.isChecked());
        vip.radioButton_vip90.performClick();
        submitUnpaid(() -> vip.submit(null));
        // A direct post with the same session must still report premium 0 after the unpaid
        // attempt.
        String reply = TestSupport.post("https://dating-app.example/api/dating/users", "session", session, "p", "1");
        assertEquals("0", TestSupport.element(reply, "premium"));

        vip.mHelper = new PaidHelper(vip);
        vip.submit(null);
        TestSupport.waitFor(() -> string(R.string.Your_anket_vip).equals(ShadowToast.getTextOfLatestToast()));

        UsersActivity after = users(new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class));
        // After payment the list sees premium 1, stores it in preferences and hides the banner; a
        // new photos screen hides it too.
        assertEquals(1, after.premium);
        assertEquals(1, TestSupport.prefs().getInt("premium", 0));
        assertEquals(View.GONE, after.findViewById(R.id.banner).getVisibility());
        // The expected expiry is today plus 90 days, formatted day.month.year with two-digit day
        // and month.
        String until = LocalDate.now().plusDays(90).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(TestSupport.prefs().getString("promo_vip", "").endsWith("действует до " + until + "."));
        PhotoseditActivity photosAfter = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        assertEquals(View.GONE, photosAfter.findViewById(R.id.banner).getVisibility());
        TestSupport.waitFor(() -> !photosAfter.XmlSession.isEmpty());
    }

    @Test
    public void onlyAPaidFeedPlacePutsTheUserIntoThePhotoFeed() throws Exception {
        String name = "Лента" + System.nanoTime();
        String session = TestSupport.signUp(name, 2);
        TestSupport.storeSession(session);
        LentaupActivity lentaup = Robolectric.buildActivity(LentaupActivity.class).setup().get();
        submitUnpaid(() -> lentaup.submit(null));
        // Before paying, the feed reply must not contain the name anywhere.
        String reply = TestSupport.post("https://dating-app.example/api/dating/users", "session", session, "lenta", "1", "p", "1");
        assertFalse(reply.contains(name));

        lentaup.mHelper = new PaidHelper(lentaup);
        lentaup.submit(null);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ваше фото добавлено в фотоленту", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lentaup).getNextStartedActivity());

        UsersActivity feed = users(usersIntent("lenta", 1));
        // In the feed, users.get(0) is the row titled with Popast_v_fotolenta, the user follows at
        // index 1 with lenta 1, and titles[0] already holds the user.
        assertEquals(string(R.string.Popast_v_fotolenta), feed.users.get(0).name);
        assertTrue(feed.titles[0], feed.titles[0].startsWith(name + ","));
        assertEquals(1, feed.users.get(1).lenta);
    }
}
