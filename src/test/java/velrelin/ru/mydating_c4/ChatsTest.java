/*
 * Robolectric tests of the chats list against a live test server. Accounts are signed up through
 * TestSupport, their ids are found in the server's user list, and messages are sent through the
 * server API before ChatsActivity is built. The first test checks the title, unread counters,
 * per-row last message and the intent a row click starts. The second checks the empty screen for
 * an account without conversations.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    static final String HOST = "https://chat-service.example";

    /** A fresh account of this run: its unique name, session and id. */
    static final class Account {
        /**
         * id stays 0 until accounts() finds the account in the server's list.
         */
        final String name, session;
        int id;

        Account(String name) throws Exception {
            // The nanoTime suffix keeps names from repeating across runs, which the id lookup by
            // name relies on.
            this.name = name + " " + System.nanoTime() % 1000000000L;
            session = TestSupport.signUp(this.name, 2);
        }
    }

    /** Signs up accounts and finds each one's id by its name in the newest sign-ups another one sees. */
    static Account[] accounts(String... names) throws Exception {
        // Needs at least two names, because each account is looked up with another account's
        // session.
        Account[] all = new Account[names.length];
        for (int i = 0; i < names.length; i++)
            all[i] = new Account(names[i]);
        // The lazy group stops at the first closing item tag, so each match is one row; only rows
        // with lenta_flag 0 are matched.
        Pattern row = Pattern.compile("<item><lenta_flag>0</lenta_flag><id>(\\d+)</id>(.*?)</item>");
        for (Account a : all) {
            // The first account is looked up by the second one's session, every other account by
            // the first one's.
            String viewer = (a == all[0] ? all[1] : all[0]).session;
            // Pages 1, 2, … until the name is found; end = 1 without a match fails the test
            // instead of looping forever.
            for (int p = 1; a.id == 0; p++) {
                String reply = TestSupport.post(HOST + "/api/dating/users", "session", viewer, "sort", "date_add", "p", "" + p);
                for (Matcher m = row.matcher(reply); m.find(); )
                    if (m.group(2).contains("<name>" + a.name + "</name>"))
                        a.id = Integer.parseInt(m.group(1));
                if (a.id == 0 && TestSupport.element(reply, "end").equals("1"))
                    throw new AssertionError("not in the list: " + a.name);
            }
        }
        return all;
    }

    /** A message sent through the server, as the other user's app would. */
    static void send(Account from, Account to, String text) throws Exception {
        // Fails the test unless the server answers with its confirmation message text.
        String reply = TestSupport.post(HOST + "/api/dating/contacts/send", "session", from.session,
                "user2_id", "" + to.id, "content", text);
        assertEquals("Сообщение отправлено", TestSupport.element(reply, "message"));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachConversationWithItsLastMessageAndUnreadCountAndOpensIt() throws Exception {
        // After these sends, Алла has two conversations: two unread messages from Борис, and one
        // she started with Вера.
        Account[] u = accounts("Алла", "Борис", "Вера");
        send(u[1], u[0], "Привет");
        send(u[1], u[0], "Как дела?");
        send(u[0], u[2], "Здравствуйте");
        TestSupport.storeSession(u[0].session);

        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        // The list view is assigned only after the background load completes, so its presence
        // marks the end of loading.
        TestSupport.waitFor(() -> chats.listView_users != null);
        // Every count on the screen and in preferences is 2: two conversations, and two unread
        // messages, all from Борис.
        assertEquals("Мои чаты: 2", chats.textView_users_title.getText().toString());
        assertEquals("2", chats.button_chats_chats.getText().toString());
        assertEquals("2", TestSupport.prefs().getString("posts_new", ""));
        assertEquals(2, chats.listView_users.getAdapter().getCount());
        View boris = null;
        int borisAt = -1;
        // Row order is not asserted; each row is identified by its title. Вера's row shows 0
        // unread because only Алла wrote there.
        for (int i = 0; i < 2; i++) {
            View row = chats.listView_users.getAdapter().getView(i, null, chats.listView_users);
            if (text(row, R.id.textView_users_title).equals(u[1].name)) {
                boris = row;
                borisAt = i;
                assertEquals("Как дела?", text(row, R.id.textView_users_content));
                assertEquals("2", text(row, R.id.textView_users_posts));
            } else {
                assertEquals(u[2].name, text(row, R.id.textView_users_title));
                assertEquals("Здравствуйте", text(row, R.id.textView_users_content));
                assertEquals("0", text(row, R.id.textView_users_posts));
            }
        }

        // Clicking Борис's row opens his conversation with a server-assigned contact id and his
        // user id and name.
        chats.listView_users.performItemClick(boris, borisAt, borisAt);
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(ChatviewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getIntExtra("contact_id", 0) > 0);
        assertEquals(u[1].id, open.getIntExtra("user_user_id", 0));
        assertEquals(u[1].name, open.getStringExtra("user_title"));
    }

    @Test
    public void withoutConversationsShowsTheEmptyScreen() throws Exception {
        // A new account with no messages, so the server returns no conversations.
        TestSupport.storeSession(TestSupport.signUp("Дина", 2));
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        // The empty layout replaces the list, so the empty text view appearing marks the end of
        // loading; the counter still shows 0.
        TestSupport.waitFor(() -> chats.findViewById(R.id.textView_empty) != null);
        assertEquals(chats.getString(R.string.empty_chat),
                ((TextView) chats.findViewById(R.id.textView_empty)).getText().toString());
        assertEquals("0", chats.button_chats_chats.getText().toString());
    }
}
