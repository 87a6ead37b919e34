/*
 * Tests sign-in and password restore against the server. openLogin reaches the login screen
 * through MainActivity's login button, logIn fills the form, clicks and waits for the progress
 * dialog to close, and restore opens the restore screen from a login screen and submits an email.
 * The tests check that the right password stores a fresh session and opens the user list, that
 * restoring a known email sets a new password and returns to login, and that a wrong password or
 * an unknown or empty email shows the server's message and starts nothing.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRestoreTest {

    static LoginActivity openLogin() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.login(null);
        // LoginActivity is built from the intent MainActivity actually started, so it receives the
        // same extras.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void logIn(LoginActivity login, String email, String password) throws Exception {
        login.editText_login_email.setText(email);
        login.editText_login_password.setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The dialog closing is taken as the sign that the server's answer was handled.
        TestSupport.waitFor(() -> !login.pDialog.isShowing());
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensTheUserList() throws Exception {
        String email = TestSupport.uniqueEmail("lev");
        // The login below uses secret123, so this test relies on signUp setting that password; the
        // returned sign-up session is kept to compare with the one login stores.
        String made = TestSupport.signUp("Лев", email, 1);
        LoginActivity login = openLogin();
        logIn(login, email, "secret123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("date_vizit", next.getStringExtra("sort"));
        String session = TestSupport.prefs().getString("session", "");
        // A non-empty session that differs from the sign-up one shows that login stored its own
        // session.
        assertFalse(session.isEmpty() || session.equals(made));
        // Fetching user data with that session shows it belongs to the account just signed in.
        String reply = TestSupport.post("https://www.service.example/api/get/user_data", "session", session);
        assertEquals(email, TestSupport.element(reply, "email"));
    }

    static RestoreActivity restore(LoginActivity login, String email) throws Exception {
        // Each call takes the login screen's next started intent, so one login screen can open
        // several restore screens in turn.
        login.findViewById(R.id.button_login_restore).performClick();
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        restore.editText_restore_email.setText(email);
        restore.submit(null);
        TestSupport.waitFor(() -> !restore.pDialog.isShowing());
        return restore;
    }

    @Test
    public void restoreOfAKnownEmailSetsANewPasswordAndReturnsToLogin() throws Exception {
        String email = TestSupport.uniqueEmail("mila");
        TestSupport.signUp("Мила", email, 2);
        RestoreActivity restore = restore(openLogin(), email);
        assertEquals("Новый пароль отправлен на " + email, ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), MainActivityTest.startedClass(shadowOf(restore)));
        // the old password no longer opens the account
        String reply = TestSupport.post("https://service.example/api/dating/login", "email", email, "password", "secret123");
        // An empty session element means the server refused the old password.
        assertEquals("", TestSupport.element(reply, "session"));
    }

    @Test
    public void wrongPasswordAndRestoreOfAnUnknownOrEmptyEmailShowTheServersMessageAndStay() throws Exception {
        String email = TestSupport.uniqueEmail("lev");
        TestSupport.signUp("Лев", email, 1);
        LoginActivity login = openLogin();
        logIn(login, email, "wrong-password");
        assertEquals("Неверный e-mail или пароль", login.textView_login_error.getText().toString());
        assertEquals("Неверный e-mail или пароль", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves no session stored.
        assertEquals("", TestSupport.prefs().getString("session", ""));

        RestoreActivity unknown = restore(login, TestSupport.uniqueEmail("nobody"));
        assertEquals("Этот e-mail не зарегистрирован", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).getNextStartedActivity());
        RestoreActivity empty = restore(login, "");
        assertEquals("Укажите e-mail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
