/*
 * Robolectric tests of UsersActivity in each of its modes (newest grid, recent visits, feed,
 * favorites, ignore list, guests) and of its feed adapter, run against the stub server. The static
 * helpers sign up accounts, look up their ids through another account's newest-first list, open
 * the activity and click or scroll its rows. A drawn reply is detected by the title text becoming
 * non-empty, so scrollToEnd and refresh clear the title before acting and the next wait can only
 * see the next reply. UsersSettingTest reuses USERS, freshViewer, open and rows.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersListTest {
    /**
     * One endpoint serves every list request here; with extra fields it also stores a push token,
     * stores a location, or records a visit to the account named by user_id.
     */
    static final String USERS = "https://dating-app.example/api/dating/users";
    /**
     * Added to each generated name so two calls in the same nanosecond still differ.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /** A name no other account has. */
    static String unique(String name) {
        // Only the last nine digits of nanoTime are kept. For example, nanoTime 12345678901234 and
        // counter 3 turn "Гость" into "Гость6789012343".
        return name + (System.nanoTime() % 1000000000L) + counter.incrementAndGet();
    }


    /** A fresh account whose push token the server already has, stored as the app's session. */
    static String freshViewer(String name, int sex) throws Exception {
        // The token is posted before the app sees the session, so an opening behaves like the
        // second opening in the push-token test, with get_token staying at 0.
        String session = TestSupport.signUp(name, sex);
        TestSupport.post(USERS, "session", session, "gcm_token", "token-" + session);
        TestSupport.storeSession(session);
        return session;
    }

    /** The id of the account with this unique name, from another account's newest-first list. */
    static int idOf(String name, String session) throws Exception {
        // Walks pages 1 to 99 sorted by date_add. Splitting on "<item>" puts one row's fields in
        // each chunk, so element finds that row's id. The walk stops once the server marks a page
        // with end 1, and the method throws if the name never appears.
        for (int p = 1; p < 100; p++) {
            String xml = TestSupport.post(USERS, "session", session, "sort", "date_add", "p", String.valueOf(p));
            for (String row : xml.split("<item>"))
                if (row.contains("<name>" + name + "</name>"))
                    return Integer.parseInt(TestSupport.element(row, "id"));
            if (TestSupport.element(xml, "end").equals("1"))
                break;
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Opens the user list and waits until the server's first reply is drawn. */
    static UsersActivity open(Intent intent) throws Exception {
        return open(intent, false);
    }

    /** seeded: a seeded account's session, for which no push token may be sent (get_token past 0). */
    static UsersActivity open(Intent intent, boolean seeded) throws Exception {
        // controller.get() returns the activity before its lifecycle runs, so get_token is already
        // 3 when setup calls onCreate.
        ActivityController<UsersActivity> controller = Robolectric.buildActivity(UsersActivity.class, intent);
        if (seeded)
            controller.get().get_token = 3;
        UsersActivity activity = controller.setup().get();
        TestSupport.waitFor(() -> activity.textView_users_title.getText().length() > 0);
        return activity;
    }

    static AbsListView list(UsersActivity activity) {
        // Exactly one of the two views is expected to exist: the tests assert the list is null for
        // the grid modes and the grid is null for the feed.
        return activity.gridView_users != null ? activity.gridView_users : activity.listView_users;
    }

    /**
     * Row 0 is the VIP or feed tile in the grid and feed modes. Favorites, ignore and guests have
     * no tile, so their users start at row 0.
     */
    static List<User> rows(UsersActivity activity) {
        List<User> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++)
            rows.add((User) list(activity).getAdapter().getItem(i));
        return rows;
    }

    /** The row of that user, scrolling on while the loaded pages lack it. */
    static int position(UsersActivity activity, int userId) throws Exception {
        // Each miss loads at most one more page through scrollToEnd, so a user beyond the fifth
        // attempt's pages is reported as not shown.
        for (int tries = 0; tries < 5; tries++) {
            List<User> rows = rows(activity);
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i).id == userId)
                    return i;
            scrollToEnd(activity);
        }
        throw new AssertionError("user " + userId + " is not shown");
    }

    static Intent click(UsersActivity activity, int position) {
        // Passes a null view and uses the position as the row id. The click's intent is read
        // straight from the shadow.
        list(activity).performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String startedClass(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Scrolls to the last row; laid out by hand, as the banner stand-in leaves the list no height. */
    static void scrollToEnd(UsersActivity activity) throws Exception {
        AbsListView list = list(activity);
        // Remembers the page before scrolling so the method can tell whether the scroll asked for
        // another page.
        int page = activity.Page;
        // Cleared so the wait below cannot match the title of the reply already on screen.
        activity.textView_users_title.setText("");
        list.setSelection(list.getAdapter().getCount() - 1);
        // Measuring and laying out at 320 by 300 gives the list visible rows, so setting the
        // selection to the last row can trigger the activity's load of the next page.
        list.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(300, EXACTLY));
        list.layout(0, 0, 320, 300);
        // If Page did not move, no request was made and the title stays empty, so waiting would
        // only run into the 30-second timeout.
        if (activity.Page == page)
            return;
        TestSupport.waitFor(() -> activity.textView_users_title.getText().length() > 0);
    }

    /** Pull-to-refresh (reloads after 1000 ms); waits until that reply is drawn. */
    static void refresh(UsersActivity activity) throws Exception {
        activity.textView_users_title.setText("");
        activity.onRefresh();
        // Advancing the main looper's clock by 1000 ms runs the delayed reload; the assert then
        // expects Page to be back at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, activity.Page);
        TestSupport.waitFor(() -> activity.textView_users_title.getText().length() > 0);
    }

    @Test
    public void gridOfNewestUsersWithVipTileTabsAndBackQuestion() throws Exception {
        freshViewer("Зритель", 1);
        UsersActivity activity = open(new Intent());
        ShadowActivity shadow = shadowOf(activity);
        assertNull(activity.listView_users);
        assertTrue(activity.textView_users_title.getText().toString().startsWith("Новые анкеты: "));
        // Row 0 is the VIP tile, so the newest-first order is checked only from row 1 onwards, by
        // comparing each row with the one before it.
        List<User> rows = rows(activity);
        assertEquals("Стать VIP", rows.get(0).name);
        // Newest sign-ups first: accounts get growing ids as they sign up.
        for (int i = 2; i < rows.size(); i++)
            assertTrue(rows.get(i).id < rows.get(i - 1).id);
        // Clicking the tile opens VipActivity rather than a profile.
        assertEquals(VipActivity.class.getName(), startedClass(click(activity, 0)));

        activity.users_active(null);
        Intent active = shadow.getNextStartedActivity();
        assertEquals("date_vizit", active.getStringExtra("sort"));
        UsersActivity byVisit = open(active);
        assertTrue(byVisit.textView_users_title.getText().toString().startsWith("Были недавно: "));
        shadowOf(byVisit).getNextStartedActivity();
        // No interstitial ever loads, so the feed tab opens the feed at once.
        activity.lenta(null);
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("lenta", 0));
        activity.chats(null);
        assertEquals(ChatsActivity.class.getName(), startedClass(shadow.getNextStartedActivity()));

        // The first back press is answered with the negative button and must leave the activity
        // open; only the positive button on the second press finishes it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из приложения?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilTheServerSaysEnd() throws Exception {
        freshViewer("Листающий", 1);
        UsersActivity activity = open(new Intent());
        assertEquals(0, activity.XmlEnd);
        // Each scroll must raise Page by exactly one, until the server's reply sets XmlEnd. The
        // bound of 100 stops a server that never ends from looping the test forever.
        for (int page = 2; activity.XmlEnd == 0; page++) {
            scrollToEnd(activity);
            assertEquals(page, activity.Page);
            assertTrue(page < 100);
        }
        int pages = activity.Page;
        // Once the end is reached, another scroll must load nothing.
        scrollToEnd(activity);
        assertEquals(pages, activity.Page);
        List<User> rows = rows(activity);
        // All loaded rows are the server's XmlSumAll users plus the VIP tile. The nine seeded
        // accounts, ids 1 to 9, must be among them.
        assertEquals(activity.XmlSumAll + 1, rows.size());
        Set<Integer> ids = rows.stream().map(u -> u.id).collect(Collectors.toSet());
        for (int seeded = 1; seeded <= 9; seeded++)
            assertTrue("seeded " + seeded, ids.contains(seeded));
    }

    @Test
    public void refreshReloadsPageOneAndAClickOpensTheUserShownThere() throws Exception {
        freshViewer("Обновляющий", 1);
        UsersActivity activity = open(new Intent());
        // Row 1 is the newest user, because row 0 is the tile.
        int firstBefore = rows(activity).get(1).id;
        // This sign-up is newer than every account on the list, so after a refresh it must take
        // row 1.
        TestSupport.signUp("Свежая", 2);

        refresh(activity);
        List<User> rows = rows(activity);
        assertTrue(rows.get(1).id != firstBefore);
        // For each user row the profile intent must carry the row's id and name. Its index and the
        // count skip the tile: position 3 gives num_users 2, and 20 rows give count_users 19.
        for (int position = 1; position < rows.size(); position++) {
            Intent profile = click(activity, position);
            assertEquals(UserviewActivity.class.getName(), startedClass(profile));
            assertEquals(rows.get(position).id, profile.getIntExtra("user_user_id", 0));
            assertEquals(rows.get(position).name, profile.getStringExtra("user_title"));
            assertEquals(position - 1, profile.getIntExtra("num_users", -1));
            assertEquals(rows.size() - 1, profile.getIntExtra("count_users", 0));
        }
    }

    @Test
    public void pushTokenIsSentOnceAndLaterRepliesShowTitleAndUnreadCount() throws Exception {
        String name = unique("Новичок");
        String session = TestSupport.signUp(name, 2);
        TestSupport.storeSession(session);
        UsersActivity activity = open(new Intent());
        // The token's reply (flag set) is drawn, its page 1 in place of the first.
        TestSupport.waitFor(() -> activity.get_token == 2 && activity.XmlGcmtokenflag == 1
                && activity.gridView_users.getAdapter() != null && rows(activity).size() == activity.XmlSumAll + 1);
        HashSet<Integer> ids = new HashSet<>();
        for (User u : rows(activity))
            assertTrue("no row twice", ids.add(u.id));
        // A second account writes to the new one, and the refreshed reply must show one unread
        // chat on the chats button and in the "posts_new" preference.
        String writer = TestSupport.signUp("Пишущий", 1);
        TestSupport.post("https://dating-app.example/api/dating/contacts/send", "session", writer,
                "user2_id", String.valueOf(idOf(name, writer)), "content", "Привет!");
        refresh(activity);
        TestSupport.waitFor(() -> activity.button_users_chats.getText().toString().equals("1"));
        assertTrue(activity.textView_users_title.getText().toString().startsWith("Новые анкеты: "));
        assertEquals("1", TestSupport.prefs().getString("posts_new", ""));

        // The server now has the token: the next opening does not fetch it again.
        UsersActivity again = open(new Intent());
        assertEquals(0, again.get_token);
    }

    @Test
    public void scrollingWhileThePushTokenIsFetchedShowsNoUserTwice() throws Exception {
        TestSupport.storeSession(TestSupport.signUp(unique("Торопливый"), 2));
        UsersActivity activity;
        // The stand-in's getToken takes this lock: the token's request waits while the user scrolls.
        synchronized (InstanceID.class) {
            activity = Robolectric.buildActivity(UsersActivity.class, new Intent()).setup().get();
            TestSupport.waitFor(() -> activity.get_token == 1);
            if (activity.gridView_users.getAdapter() != null)
                scrollToEnd(activity);
        }
        // After the lock is released the list must settle on one full set of XmlSumAll users plus
        // the tile, with every id distinct.
        TestSupport.waitFor(() -> activity.XmlGcmtokenflag == 1 && activity.gridView_users.getAdapter() != null
                && rows(activity).size() == activity.XmlSumAll + 1);
        assertEquals(rows(activity).size(), rows(activity).stream().map(u -> u.id).distinct().count());
    }

    @Test
    public void feedRowsRecycledFromPremiumOrPhotoRowsShowTheirOwnUser() {
        Context context = RuntimeEnvironment.getApplication();
        String photo = "https://dating-app.example/images/1.png";
        ArrayList<User> users = new ArrayList<>();
        users.add(new User("Вип", true, 1, 0, photo, photo, "", "", 1, 0, 1, "", "", 0, 0, ""));
        users.add(new User("С фото", true, 2, 1, photo, photo, "", "", 0, 0, 1, "", "", 0, 0, ""));
        users.add(new User("Без фото", true, 3, 2, "", "", "", "", 0, 0, 1, "", "", 0, 0, ""));
        // Each getView call gets either no view or a view made for another row, the way a ListView
        // recycles rows.
        UsersListLentaAdapter adapter = new UsersListLentaAdapter(context, users);
        ListView parent = new ListView(context);
        // A view made for row 0 and reused for row 2 must become the feed row layout, without the
        // grid's title view.
        View row = adapter.getView(2, adapter.getView(0, null, parent), parent);
        assertNull(row.findViewById(R.id.textView_users_title));
        assertNotNull(row.findViewById(R.id.textView_users_lenta_title));
        ImageView image = adapter.getView(1, null, parent).findViewById(R.id.imageView_chatview_image_s);
        // A bitmap is put into row 1's image view. When that row's view is reused for row 2, which
        // has no photo, the image must be replaced by the nophoto2 resource.
        image.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        adapter.getView(2, (View) image.getParent(), parent);
        assertEquals(R.mipmap.nophoto2, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void locationFixIsStoredAndSentWithTheList() throws Exception {
        // The point is random on each run, so accounts left at the same spot by earlier runs are
        // unlikely to be within 25 km. The neighbour is 0.01 degree of longitude away, under 1 km
        // at these latitudes.
        double lat = -40 - Math.random() * 10, lng = -120 - Math.random() * 10;
        String near = unique("Соседка");
        String nearSession = TestSupport.signUp(near, 2);
        // Posting lat and lng stores the neighbour's position on the server.
        TestSupport.post(USERS, "session", nearSession, "lat", String.valueOf(lat), "lng", String.valueOf(lng + 0.01));
        String viewer = freshViewer("Путник", 1);
        TestSupport.prefs().edit().putInt("search_distance", 25).commit();
        // The permission and an enabled GPS provider let the activity register for location
        // updates, and simulateLocation delivers the fix to them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        UsersActivity activity = open(new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is stored as strings, in the same form String.valueOf gives for the doubles.
        assertEquals(String.valueOf(lat), TestSupport.prefs().getString("gpsLat", ""));
        assertEquals(String.valueOf(lng), TestSupport.prefs().getString("gpsLng", ""));

        // The next opening sends the stored fix: within 25 km there is only the neighbour.
        UsersActivity next = open(new Intent());
        List<User> rows = rows(next);
        // Two rows: the tile and the single neighbour within the stored 25 km.
        assertEquals(2, rows.size());
        assertEquals(idOf(near, viewer), rows.get(1).id);
    }

    @Test
    public void feedShowsItsUsersAsAListAndItsTileOpensLentaup() throws Exception {
        freshViewer("Зритель ленты", 1);
        Intent intent = new Intent();
        intent.putExtra("lenta", 1);
        UsersActivity activity = open(intent);
        assertNull(activity.gridView_users);
        assertTrue(activity.textView_users_title.getText().toString().startsWith("Фотолента: "));
        List<User> rows = rows(activity);
        // Row 0 is the feed's own tile, and every row, the tile included, must have lenta 1.
        assertEquals("Попасть в фотоленту", rows.get(0).name);
        assertTrue(rows.size() > 1);
        for (User u : rows)
            assertEquals(1, u.lenta);
        assertEquals(LentaupActivity.class.getName(), startedClass(click(activity, 0)));
        Intent profile = click(activity, 1);
        assertEquals(UserviewActivity.class.getName(), startedClass(profile));
        assertEquals(rows.get(1).id, profile.getIntExtra("user_user_id", 0));
    }

    @Test
    public void menuOpensFavoritesAndIgnoreListsOrTheirEmptyScreens() throws Exception {
        // A seeded account's session that has favorites and an ignored user. Passing true to open
        // keeps the activity from sending a push token for it.
        TestSupport.storeSession("seed-anna");
        UsersActivity activity = open(new Intent(), true);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_menusettings);
        assertEquals(MenuSettingsActivity.class.getName(), startedClass(shadow.getNextStartedActivity()));
        // The settings item must start only one activity.
        assertNull(shadow.getNextStartedActivity());
        shadow.clickMenuItem(R.id.action_guests);
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("guests", 0));
        shadow.clickMenuItem(R.id.action_ignore);
        Intent ignore = shadow.getNextStartedActivity();
        shadow.clickMenuItem(R.id.action_favorites);
        Intent favorites = shadow.getNextStartedActivity();

        // Favorites come without a tile, so rows 0 and 1 are seeded users 2 and 3.
        UsersActivity list = open(favorites, true);
        assertTrue(list.textView_users_title.getText().toString().startsWith("Избранное: "));
        List<User> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).id);
        assertEquals(3, rows.get(1).id);
        View row = list.listView_users.getAdapter().getView(1, null, list.listView_users);
        assertTrue(((TextView) row.findViewById(R.id.textView_users_title)).getText().toString().startsWith("Вера, "));
        assertEquals("Санкт-Петербург", ((TextView) row.findViewById(R.id.textView_users_city_name)).getText().toString());
        list = open(ignore, true);
        rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).id);

        // Another seeded account has no favorites and no ignored users. The favorites empty screen
        // has an image; the ignore one has none.
        TestSupport.storeSession("seed-vera");
        UsersActivity empty = open(favorites, true);
        assertEquals("В избранном пока никого нет", ((TextView) empty.findViewById(R.id.textView_empty)).getText().toString());
        assertNotNull(empty.findViewById(R.id.imageView_empty));
        empty = open(ignore, true);
        assertEquals("Ваш чёрный список пуст", ((TextView) empty.findViewById(R.id.textView_empty)).getText().toString());
        assertNull(empty.findViewById(R.id.imageView_empty));
    }

    @Test
    public void guestsListsWhoOpenedTheProfileWithTheVisitDate() throws Exception {
        String name = unique("Хозяйка");
        String host = freshViewer(name, 2);
        Intent intent = new Intent();
        intent.putExtra("guests", 1);
        // Before anyone visits, the guests mode shows its empty text instead of a list.
        UsersActivity empty = open(intent);
        assertEquals("Вашу анкету пока никто не смотрел", ((TextView) empty.findViewById(R.id.textView_empty)).getText().toString());

        String first = unique("Гость"), second = unique("Гость");
        String firstSession = TestSupport.signUp(first, 1), secondSession = TestSupport.signUp(second, 1);
        String hostId = String.valueOf(idOf(name, firstSession));
        // A list request that carries user_id records a visit to that account. The 5 ms pause
        // keeps the two visit times apart, so the second guest must come first.
        TestSupport.post(USERS, "session", firstSession, "user_id", hostId);
        Thread.sleep(5);
        TestSupport.post(USERS, "session", secondSession, "user_id", hostId);

        UsersActivity guests = open(intent);
        assertTrue(guests.textView_users_title.getText().toString().startsWith("Гости: "));
        List<User> rows = rows(guests);
        assertEquals(2, rows.size());
        assertEquals(idOf(second, host), rows.get(0).id);
        assertEquals(idOf(first, host), rows.get(1).id);
        for (int i = 0; i < 2; i++) {
            View row = guests.listView_users.getAdapter().getView(i, null, guests.listView_users);
            String city = ((TextView) row.findViewById(R.id.textView_users_city_name)).getText().toString();
            // In guests mode the city field shows the visit date from date_vizit_guest, formatted
            // as day.month.year hours:minutes.
            assertEquals(guests.date_vizit_guest[i], city);
            assertTrue(city, city.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        }
    }
}
