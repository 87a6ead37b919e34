/*
 * Robolectric tests of the conversation screen and its row adapter, most against the live test
 * server. open starts ChatviewActivity as the profile screen does; count and row read what its
 * list shows; tickAfter drives the polling that a Chronometer normally triggers. The tests cover
 * loading and sending, polling for new messages, opening the profile through the picture and
 * returning, opening by contact id alone, picture recycling in reused rows and the picture click
 * without a network.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import velrelin.ru.mydating_c4.ChatsTest.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatviewTest {

    /** The conversation with that user, opened as UserviewActivity's "write" opens it. */
    static ActivityController<ChatviewActivity> open(int userId, String title) {
        // An empty picture address keeps the screen from loading any picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatviewActivity.class)
                .putExtra("user_user_id", userId).putExtra("user_title", title)
                .putExtra("user_city_name", "Москва").putExtra("user_image_s_url", "");
        return Robolectric.buildActivity(ChatviewActivity.class, intent).setup();
    }

    static int count(ChatviewActivity chat) {
        // The list view exists only after the first load, so 0 also means still loading.
        return chat.listView_chatview == null ? 0 : chat.listView_chatview.getAdapter().getCount();
    }

    /** A row as the user sees it: name|message|read mark. */
    static String row(ChatviewActivity chat, int i) {
        // A fresh view per call, so each read reflects the adapter's current data.
        View row = chat.listView_chatview.getAdapter().getView(i, null, chat.listView_chatview);
        return ChatsTest.text(row, R.id.textView_chatview_user_name) + "|" + ChatsTest.text(row, R.id.textView_chatview_content)
                + "|" + ChatsTest.text(row, R.id.textView_chatview_status_name);
    }

    /**
     * The Chronometer's tick that many seconds on. It ticks each second while its window shows, but
     * Robolectric never shows an activity's window to the app (ViewRootImpl.mAppVisible stays false),
     * so the test advances the clock and delivers the tick itself.
     */
    static void tickAfter(ChatviewActivity chat, int seconds) {
        // Running the main looper for that time first lets delayed work up to then execute before
        // the tick is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Chronometer chronometer = (Chronometer) chat.findViewById(R.id.chronometer);
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
    }

    /**
     * Row 0 of the adapter has a picture at that URL, row 1 none: a view recycled for row 1 shows
     * none, whether its picture was still loading or already shown.
     */
    static void recycledRowShowsNoPicture(BaseAdapter adapter, int imageId) throws Exception {
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        // The view made for row 0 is reused for row 1 at once, while row 0's picture may still be
        // on its way.
        ImageView loading = (ImageView) adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(imageId);
        View shown = adapter.getView(0, null, parent);
        ImageView image = (ImageView) shown.findViewById(imageId);
        // Picasso delivers after 200 ms of looper time.
        TestSupport.waitFor(() -> {
            // Each check advances looper time past the 200 ms delivery delay before looking for
            // the picture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return image.getDrawable() != null;
        });
        // Gives any pending delivery to the reused view time to arrive, so the null check below
        // would catch it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(loading.getDrawable());
        // Reuses the view that already shows row 0's picture; binding row 1 must clear it.
        adapter.getView(1, shown, parent);
        assertNull(image.getDrawable());
    }

    @Test
    public void aMessageWithoutAGiftShowsNoPictureInARecycledRow() throws Exception {
        ArrayList<Chatview> rows = new ArrayList<>();
        // Row 0 carries a picture address and row 1 an empty one, the pattern the helper expects.
        rows.add(new Chatview(1, 0, "Алла", "Подарок", "https://dating-app.example/images/gift_cake.png", ""));
        rows.add(new Chatview(2, 1, "Борис", "Спасибо", "", ""));
        recycledRowShowsNoPicture(new ChatviewListAdapter(RuntimeEnvironment.getApplication(), rows), R.id.imageView_chatview_image);
    }

    @Test
    public void loadsSendsAndShowsWhatTheOtherWroteMeanwhile() throws Exception {
        Account[] u = ChatsTest.accounts("Алла", "Борис", "Вера");
        ChatsTest.send(u[1], u[0], "Привет!");
        TestSupport.storeSession(u[0].session);
        ChatviewActivity chat = open(u[1].id, u[1].name).get();
        TestSupport.waitFor(() -> count(chat) == 1);
        assertEquals(u[1].name, chat.textView_chatview_user_title.getText().toString());
        assertEquals(u[1].name + "|Привет!|", row(chat, 0));
        assertEquals("0", chat.button_chatview_chats.getText().toString());

        // Only spaces: the send is refused with a toast, and the field is emptied.
        chat.editText_chatview_msg.setText("   ");
        chat.send(null);
        TestSupport.waitFor(() -> "Введите текст сообщения".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", chat.editText_chatview_msg.getText().toString());

        // A message the user sends appears as row 1 marked unread, and the field is emptied.
        chat.editText_chatview_msg.setText("Привет, Борис");
        chat.send(null);
        TestSupport.waitFor(() -> count(chat) == 2);
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
        assertEquals("", chat.editText_chatview_msg.getText().toString());
        assertEquals(u[0].name + "|Привет, Борис|Не прочитано", row(chat, 1));

        // Борис writes again and reads Алла's message through the server; Вера writes in a
        // different conversation.
        ChatsTest.send(u[1], u[0], "Как дела?");
        TestSupport.post(ChatsTest.HOST + "/api/dating/contact/posts", "session", u[1].session, "user_id", "" + u[0].id);
        ChatsTest.send(u[2], u[0], "Это Вера");
        // A tick 3 s in brings no new row; the sleep and idle give any request started by it time
        // to finish first.
        tickAfter(chat, 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(chat));
        // The tick 6 s in brings Борис's message and the read mark on Алла's message.
        tickAfter(chat, 3);
        TestSupport.waitFor(() -> count(chat) == 3);
        assertEquals(u[0].name + "|Привет, Борис|Прочитано", row(chat, 1));
        assertEquals(u[1].name + "|Как дела?|", row(chat, 2));
        // The counter goes from 0 to 1 though two messages arrived, matching Вера's, which is not
        // in this conversation.
        assertEquals("1", chat.button_chatview_chats.getText().toString());
        assertEquals("1", TestSupport.prefs().getString("posts_new", ""));
        // No screen was opened during polling.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void pictureOpensTheProfileAndTheConversationGoesOnAfterIt() throws Exception {
        Account[] u = ChatsTest.accounts("Алла", "Борис");
        ChatsTest.send(u[1], u[0], "Раз");
        TestSupport.storeSession(u[0].session);
        ActivityController<ChatviewActivity> controller = open(u[1].id, u[1].name);
        ChatviewActivity chat = controller.get();
        TestSupport.waitFor(() -> count(chat) == 1);

        // The click shows a progress dialog until the profile intent is ready, then hides it.
        chat.imageView_chatview_image_s.performClick();
        assertTrue(chat.pDialog.isShowing());
        Intent[] profile = new Intent[1];
        TestSupport.waitFor(() -> (profile[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertFalse(chat.pDialog.isShowing());
        assertEquals(UserviewActivity.class.getName(), profile[0].getComponent().getClassName());
        // Pausing and stopping models leaving for the profile screen.
        controller.pause().stop();

        // The profile screen is built from the exact intent the conversation started.
        UserviewActivity view = Robolectric.buildActivity(UserviewActivity.class, profile[0]).setup().get();
        String title = view.textView_userview_title.getText().toString();
        // The title holds more after the name and a comma, and write hands that full title on
        // unchanged.
        assertTrue(title, title.startsWith(u[1].name + ", "));
        view.write(null);
        Intent write = shadowOf(view).getNextStartedActivity();
        assertEquals(ChatviewActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(u[1].id, write.getIntExtra("user_user_id", 0));
        assertEquals(title, write.getStringExtra("user_title"));
        view.gift(null);
        Intent gift = shadowOf(view).getNextStartedActivity();
        assertEquals(SendgiftActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(u[1].id, gift.getIntExtra("user2_id", 0));

        ChatsTest.send(u[1], u[0], "Два");
        // Polling must work again after the restart: a tick 6 s on brings the message sent while
        // stopped.
        controller.restart().resume();
        tickAfter(chat, 6);
        TestSupport.waitFor(() -> count(chat) == 2);
        assertEquals(u[1].name + "|Раз|", row(chat, 0));
        assertEquals(u[1].name + "|Два|", row(chat, 1));
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void openedByItsContactIdAloneTheConversationLoadsAndPolls() throws Exception {
        Account[] u = ChatsTest.accounts("Алла", "Борис");
        ChatsTest.send(u[1], u[0], "Раз");
        String contacts = TestSupport.post(ChatsTest.HOST + "/api/dating/contacts", "session", u[0].session);
        TestSupport.storeSession(u[0].session);
        // Only the contact id from the server's contacts reply identifies the conversation; no
        // user id is passed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatviewActivity.class)
                .putExtra("contact_id", Integer.parseInt(TestSupport.element(contacts, "id")))
                .putExtra("user_title", u[1].name).putExtra("user_image_s_url", "");
        ChatviewActivity chat = Robolectric.buildActivity(ChatviewActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> count(chat) == 1);
        ChatsTest.send(u[1], u[0], "Два");
        // Polling works with a contact id alone: the second message appears as row 1.
        tickAfter(chat, 6);
        TestSupport.waitFor(() -> count(chat) == 2);
        assertEquals(u[1].name + "|Два|", row(chat, 1));
    }

    @Test
    public void withoutNetworkThePictureLeavesNoDialogUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so no request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChatviewActivity chat = open(1, "Анна").get();
        chat.imageView_chatview_image_s.performClick();
        assertFalse(chat.pDialog.isShowing());
        // The count covers every toast since the activity opened, not only the one from the click.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(chat.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
