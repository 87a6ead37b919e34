/*
 * Tests the account menu screen and how account screens react to a session the server rejects. The
 * first test opens the menu from the user list's menu item, then presses each button and pairs it
 * with the screen it must start and that screen's "delete" extra. The second stores a session the
 * server does not know, submits the support screen and builds the other account screens, and
 * expects each one to start MainActivity with mainpage 1. build is a shorthand that runs a
 * screen's full setup.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

    @Test
    public void theAccountMenuOpensEachScreen() throws Exception {
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        // Waits until any toast has been shown, which the test takes as the user list's first
        // request having finished.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(users).clickMenuItem(R.id.action_menusettings);
        Intent open = shadowOf(users).getNextStartedActivity();
        assertEquals(MenuSettingsActivity.class.getName(), open.getComponent().getClassName());

        MenuSettingsActivity menu = Robolectric.buildActivity(MenuSettingsActivity.class, open).setup().get();
        ShadowActivity shadow = shadowOf(menu);
        // buttons and screens are parallel arrays: button i must start screens[i].
        int[] buttons = {R.id.button_menusettings_profile, R.id.button_menusettings_photos,
                R.id.button_menusettings_interests, R.id.button_menusettings_infoadd,
                R.id.button_menusettings_settings, R.id.button_menusettings_delete};
        Class<?>[] screens = {ProfileActivity.class, PhotoseditActivity.class, InterestsActivity.class,
                InfoaddActivity.class, SettingsActivity.class, SupportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the last button, index 5 (SupportActivity), must carry delete=1; every other
            // started intent must have it absent or 0.
            assertEquals(i == 5 ? 1 : 0, started.getIntExtra("delete", 0));
        }
    }

    @Test
    public void aSessionTheServerDoesNotKnowSendsEachScreenToTheStart() throws Exception {
        TestSupport.storeSession("no-such-session");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The support screen is submitted; the other screens are only built, and each is expected
        // to react to the rejected session by itself.
        support.submit(null);
        for (Activity a : Arrays.asList(support, build(ProfileActivity.class), build(PhotoseditActivity.class),
                build(InterestsActivity.class), build(SettingsActivity.class))) {
            // Peeking leaves the intent in place, so the next line can take it.
            TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent start = shadowOf(a).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
            assertEquals(1, start.getIntExtra("mainpage", 0));
        }
    }

    /**
     * setup runs the activity through create, start and resume before returning it.
     */
    static Activity build(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }
}
