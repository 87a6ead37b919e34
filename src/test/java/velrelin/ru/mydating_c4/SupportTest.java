/*
 * Robolectric tests of the support screen, run against the stub server. Each test stores a freshly
 * signed-up session in the app's preferences, builds SupportActivity, submits its text through
 * send and waits for the "sent" toast. The first test then cuts the network and expects an error
 * with no navigation. The second reaches the screen through the menu's delete button and checks
 * that the account loses its stored session and can no longer log in.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Checks one submit from start to finish on the screen as it is.
     */
    static void send(SupportActivity a) throws Exception {
        // Clearing old toasts first means the wait can only match a toast raised by this submit,
        // not one left over from an earlier step.
        ShadowToast.reset();
        a.submit(null);
        TestSupport.waitFor(() -> a.getString(R.string.Your_message_send).equals(ShadowToast.getTextOfLatestToast()));
        // A successful send must leave the user on the support screen, so no activity may have
        // been started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aMessageIsSentAndAcknowledged() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Лев", 1));
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        a.editText_supprt_msg.setText("Не приходят уведомления");
        send(a);
        assertEquals("Сообщение отправлено в службу поддержки", a.XmlMessage);

        // The second submit runs with HTTPS sent to a closed local port, so it must end in the
        // error SettingsTest.waitForError watches for and still start nothing.
        TestSupport.withoutNetwork(() -> {
            a.submit(null);
            SettingsTest.waitForError();
            return null;
        });
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deletingTheAccountEndsItsSessionAndItsLogIn() throws Exception {
        String email = TestSupport.uniqueEmail("dina");
        TestSupport.storeSession(TestSupport.signUp("Дина", email, 2));
        MenuSettingsActivity menu = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        menu.findViewById(R.id.button_menusettings_delete).performClick();
        // The delete button starts the support screen, and that intent carries the delete question
        // and its prefilled answer checked below.
        Intent ask = shadowOf(menu).getNextStartedActivity();
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class, ask).setup().get();
        assertEquals(a.getString(R.string.Delete_account_vopros),
                ((android.widget.TextView) a.findViewById(R.id.textView_support)).getText().toString());
        assertEquals(a.getString(R.string.Delete_account_vopros_yes), a.editText_supprt_msg.getText().toString());
        send(a);

        // The test expects that opening the user list with a deleted account's session empties the
        // stored "session" and sends the app to MainActivity, so waitFor polls the preferences
        // until the value is empty.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.prefs().getString("session", "").isEmpty());
        assertEquals(MainActivity.class.getName(), MainActivityTest.startedClass(shadowOf(users)));
        // A direct log-in with the same email and password must now get an empty session and the
        // server's deletion error.
        String login = TestSupport.post("https://signup-service.example/api/dating/login",
                "email", email, "password", "secret123");
        assertEquals("", TestSupport.element(login, "session"));
        assertEquals("Анкета удалена", TestSupport.element(login, "error"));
    }
}
