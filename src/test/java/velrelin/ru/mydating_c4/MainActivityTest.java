/*
 * Tests the start screen against the server. start builds MainActivity and waits for its session
 * check, and startedClass takes the next started intent and returns its class name or null.
 * Without a session the screen starts nothing and its buttons and menu open sign-up, login and
 * about. A session from a real sign-up makes a new start screen open the user list, while a
 * session the server does not know starts nothing and stays stored.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Builds the start screen and waits for the server's answer about the stored session. */
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress dialog closing marks the session check as answered; before that, the intent
        // it starts may not exist yet.
        TestSupport.waitFor(() -> !activity.pDialog.isShowing());
        return activity;
    }

    static String startedClass(ShadowActivity shadow) {
        Intent intent = shadow.getNextStartedActivity();
        // Getting the intent removes it from the shadow's queue, so the next call sees the
        // following start.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void withoutSessionShowsTheSignInButtonsAndTheAboutItem() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Without a stored session nothing is started.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vk_button).getVisibility());

        activity.signup(null);
        assertEquals(SignupActivity.class.getName(), startedClass(shadow));
        activity.login(null);
        assertEquals(LoginActivity.class.getName(), startedClass(shadow));

        shadow.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), startedClass(shadow));
    }

    @Test
    public void sessionFromSignupOpensTheUserListAndAnUnknownOneStays() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.editText_signup_name.setText("Олег");
        signup.editText_signup_email.setText(TestSupport.uniqueEmail("oleg"));
        signup.editText_signup_password.setText("secret123");
        signup.radioButton1.setChecked(true);
        // onDatePicked is called directly instead of through a date dialog.
        signup.onDatePicked(new GregorianCalendar(1990, Calendar.JULY, 5));
        signup.checkBox_signup_ps.setChecked(true);
        signup.signup(null);
        // A stored session is the sign that the sign-up answer has arrived.
        TestSupport.waitFor(() -> !TestSupport.prefs().getString("session", "").isEmpty());
        assertEquals(PhotosaddActivity.class.getName(), startedClass(shadowOf(signup)));

        // A new start screen with that stored session goes straight to the user list.
        assertEquals(UsersActivity.class.getName(), startedClass(shadowOf(start())));

        TestSupport.storeSession("no-such-session");
        // A session the server does not know starts nothing and is not cleared from the stored
        // preferences.
        assertNull(startedClass(shadowOf(start())));
        assertFalse(TestSupport.prefs().getString("session", "").isEmpty());
    }
}
