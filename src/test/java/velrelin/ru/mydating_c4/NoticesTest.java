/*
 * Robolectric test of the notices screen against the server. It signs up a recipient and checks
 * the empty-state text, then has a second account find the recipient by name, view the profile,
 * send a text message and a gift, and reopens the screen to check the title count and the three
 * rows, newest first. idOf pages through the server's newest-first users list to map a unique name
 * to an account id.
 */
package velrelin.ru.mydating_c4;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    static final String USERS = "https://dating-app.example/api/dating/users";

    /** The id of the account of that (unique) name, found in the server's newest-first list. */
    static int idOf(String viewer, String name) throws Exception {
        // Pages start at 1 and stop when a reply's end element is "1" or after page 99; either way
        // an unmatched name ends in an AssertionError.
        for (int page = 1; page < 100; page++) {
            String reply = TestSupport.post(USERS, "session", viewer, "sort", "date_add", "p", String.valueOf(page));
            // Matches the id whose title starts with the quoted name followed by a comma or a
            // closing tag, so a longer name sharing the prefix is not taken.
            Matcher m = Pattern.compile("<id>(\\d+)</id><title>" + Pattern.quote(name) + "[,<]").matcher(reply);
            if (m.find())
                return Integer.parseInt(m.group(1));
            if (TestSupport.element(reply, "end").equals("1"))
                break;
        }
        throw new AssertionError("not listed: " + name);
    }

    @Test
    public void noticesShowAMessageAGiftAndAVisitNewestFirstAndTheEmptyScreenWithout() throws Exception {
        // The nanoTime suffixes keep both names unique across runs, which idOf relies on.
        String name = "Получатель" + System.nanoTime(), sender = "Отправитель" + System.nanoTime();
        String session = TestSupport.signUp(name, 2);
        TestSupport.storeSession(session);
        // A fresh account has no notices, so this screen must show the empty text and start
        // nothing.
        NoticesActivity empty = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        TestSupport.waitFor(() -> empty.findViewById(R.id.textView_empty) != null);
        assertEquals(empty.getString(R.string.notices_empty),
                ((TextView) empty.findViewById(R.id.textView_empty)).getText().toString());
        assertNull(shadowOf(empty).getNextStartedActivity());

        String other = TestSupport.signUp(sender, 1);
        int id = idOf(other, name);
        // Posting user_id to the users endpoint is the visit whose notice appears as the oldest
        // row.
        TestSupport.post(USERS, "session", other, "user_id", String.valueOf(id));
        TestSupport.post("https://chat-service.example/api/dating/contacts/send", "session", other,
                "user2_id", String.valueOf(id), "content", "Привет");
        // The gift goes out with gift_id 1 and empty content; its row shows the gift's name
        // instead of a text.
        TestSupport.post("https://chat-service.example/api/dating/contacts/send", "session", other,
                "user2_id", String.valueOf(id), "gift_id", "1", "content", "");

        NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        TestSupport.waitFor(() -> notices.listView_notices != null);
        assertEquals("Уведомления: 3", notices.textView_notices_title.getText().toString());
        ListView list = notices.listView_notices;
        assertEquals(3, list.getAdapter().getCount());
        // Expected rows newest first: gift, message, profile view; a null content means that row's
        // content label is not checked.
        String[][] rows = {{"Подарок от " + sender, "Подарок: Роза"}, {"Новое сообщение от " + sender, "Привет"},
                {"Ваш профиль посмотрел(а) " + sender, null}};
        for (int i = 0; i < rows.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.textView_users_title)).getText().toString());
            if (rows[i][1] != null)
                assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.textView_users_content)).getText().toString());
        }
    }
}
