/*
 * Robolectric tests that drive the app's screens and check which screen, with which extras, each
 * navigation action starts. describe turns a started intent into a short comparable string. open
 * builds a screen, waits for its loading to settle and drains any intents its startup fired, so
 * later checks see only the test's own action. The main test clicks every options-menu item and
 * calls every tab handler on a set of screens, gathering mismatches into one list that is asserted
 * empty at the end. A second test opens the About screen from the start screen's menu and reads
 * its labels.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The menu menu_users and the tab bars of every screen that has them, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** "Screen{key=value,...}" of a started activity, "none" when nothing was started. */
    static String describe(Intent intent) {
        // A null intent means the action started nothing, which the expected strings write as the
        // literal "none".
        if (intent == null)
            return "none";
        // Extras go into a TreeSet so keys come out sorted and the string does not depend on
        // Bundle order; extras lenta=1 and ads_view=1 give UsersActivity{ads_view=1,lenta=1}.
        TreeSet<String> extras = new TreeSet<>();
        Bundle b = intent.getExtras();
        if (b != null)
            for (String k : b.keySet())
                extras.add(k + "=" + b.get(k));
        // Requires an intent with an explicit component; the regex drops everything up to the last
        // dot, so ".UsersActivity" becomes "UsersActivity".
        return intent.getComponent().getShortClassName().replaceFirst("^.*\\.", "") + "{" + String.join(",", extras) + "}";
    }

    /**
     * Builds and sets up the screen under the stored session, waits for background work, then
     * discards every intent started so far.
     */
    static Activity open(Class<? extends Activity> screen) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("user_image_s_url", "");   // ChatviewActivity's picture of the other user
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // A screen that declares a field named XmlSession counts as loading, and the wait ends
        // once that field differs from the empty string; screens without the field go straight to
        // the pause.
        try {   // the screens that load something: wait for the server's reply
            Field f = screen.getDeclaredField("XmlSession");
            f.setAccessible(true);
            TestSupport.waitFor(() -> !"".equals(f.get(a)));
        } catch (NoSuchFieldException ignored) {
        }
        // A fixed pause and one more waitFor call with an always-true condition give late replies
        // time to arrive before the started intents are drained.
        Thread.sleep(200);
        TestSupport.waitFor(() -> true);
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    /**
     * Options-menu ids, index-aligned with MENU_OPENS: the item at index i is expected to start
     * MENU_OPENS[i] unless a screen's row overrides it.
     */
    static final int[] MENU = {R.id.action_users, R.id.action_lenta, R.id.action_getup, R.id.action_vip,
            R.id.action_filter, R.id.action_notice, R.id.action_favorites, R.id.action_guests, R.id.action_ignore,
            R.id.action_settings, R.id.action_menusettings, R.id.action_support};
    static final String[] MENU_OPENS = {"UsersActivity{sort=date_vizit}", "LentaupActivity{}", "UpActivity{}",
            "VipActivity{}", "UsersSettingActivity{}", "NoticesActivity{}", "UsersActivity{favorite=1}",
            "UsersActivity{guests=1}", "UsersActivity{ignore=1}", "SettingsActivity{}", "MenuSettingsActivity{}",
            "SupportActivity{}"};

    @Test
    public void everyMenuItemAndTabOpensItsScreenWithItsExtras() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Navigator", 1));
        // Each row is a screen class, optionally followed by one menu id and the result that
        // screen gives instead of the default: on ChatsActivity action_users opens UsersActivity
        // without a sort extra, and on MenuSettingsActivity action_menusettings starts nothing.
        Object[][] menus = {{UsersActivity.class}, {ChatsActivity.class, R.id.action_users, "UsersActivity{}"},
                {ChatviewActivity.class}, {NoticesActivity.class}, {ProfileActivity.class}, {SettingsActivity.class},
                {UsersSettingActivity.class}, {UserviewActivity.class},
                {MenuSettingsActivity.class, R.id.action_menusettings, "none"}};
        // Mismatches are gathered instead of asserted one by one, so a single run reports every
        // wrong screen and item together.
        List<String> wrong = new ArrayList<>();
        for (Object[] row : menus) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) row[0]);
            ShadowActivity shadow = shadowOf(a);
            for (int i = 0; i < MENU.length; i++) {
                // For the ChatsActivity row and MENU[i] equal to R.id.action_users, row.length is
                // 3 and row[1] matches, so expected is "UsersActivity{}"; every other item falls
                // back to MENU_OPENS[i].
                String expected = row.length > 1 && (int) row[1] == MENU[i] ? (String) row[2] : MENU_OPENS[i];
                shadow.clickMenuItem(MENU[i]);
                String got = describe(shadow.getNextStartedActivity());
                // A failure line names the screen, the item's resource entry name and what was
                // started, e.g. "ChatsActivity action_users: none".
                if (!expected.equals(got))
                    wrong.add(a.getClass().getSimpleName() + " " + a.getResources().getResourceEntryName(MENU[i]) + ": " + got);
            }
        }

        // Tab handler names alternate with expected describe strings; ChatsActivity and
        // ChatviewActivity share this list and each adds its own users tab.
        String[] chatsTabs = {"users_new", "UsersActivity{sort=date_add}", "users_active", "UsersActivity{sort=date_vizit}",
                "chats", "ChatsActivity{}", "vip", "UsersActivity{premium=1}", "lenta", "UsersActivity{lenta=1}"};
        Object[][] tabs = {
                {UsersActivity.class, "users_new", "UsersActivity{sort=date_add}", "users_active", "UsersActivity{sort=date_vizit}",
                        "chats", "ChatsActivity{}", "lenta", "UsersActivity{ads_view=1,lenta=1}", "users", "UsersActivity{}"},
                {ChatsActivity.class, chatsTabs, "users", "UsersActivity{sort=date_vizit}"},
                {ChatviewActivity.class, chatsTabs, "users", "UsersActivity{}"}};
        for (Object[] row : tabs) {
            List<Object> pairs = new ArrayList<>();
            // A String[] element is spliced in as a run of pairs; the ChatsActivity row flattens
            // to the ten chatsTabs entries plus "users" and its expected string, six pairs in all.
            for (int i = 1; i < row.length; i++)
                if (row[i] instanceof String[]) pairs.addAll(Arrays.asList((Object[]) row[i]));
                else pairs.add(row[i]);
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) row[0]);
            for (int i = 0; i < pairs.size(); i += 2) {
                // Each handler is looked up by name as a public method taking one View and invoked
                // with null as that view.
                a.getClass().getMethod((String) pairs.get(i), View.class).invoke(a, (View) null);
                String got = describe(shadowOf(a).getNextStartedActivity());
                if (!pairs.get(i + 1).equals(got))
                    wrong.add(a.getClass().getSimpleName() + " " + pairs.get(i) + ": " + got);
            }
        }
        // Comparing against an empty list makes a failure print every collected mismatch at once.
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void aboutFromTheStartScreenShowsTheAppsNameAndVersion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is used only after the start screen's progress dialog has closed.
        TestSupport.waitFor(() -> !main.pDialog.isShowing());
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent the About item started is reused to build AboutActivity, so the screen opens
        // exactly as the menu asked.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Знакомства", ((TextView) about.findViewById(R.id.textView_about_name)).getText().toString());
        assertEquals("Версия 1", ((TextView) about.findViewById(R.id.textView_about_version)).getText().toString());
    }
}
