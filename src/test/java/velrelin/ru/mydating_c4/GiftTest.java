/*
 * Drives the gift flow end to end under Robolectric against a live server, with TestSupport
 * sessions choosing which account each screen acts as. The first test follows the chat's gift
 * button to the catalogue screen, checks its rows against the server's own gift list, and picks
 * the second gift. It then sends that gift twice: once without a purchase helper, which must fail
 * and leave the recipient's contacts "sum" at "0", and once with PaidTest.PaidHelper, after which
 * the recipient's conversation must hold the message and the gift picture. The other tests cover a
 * server refusal and a recycled list row.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velrelin.ru.mydating_c4.ChatsTest.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Test
    public void giftFromTheCatalogueGoesOnlyWhenPaidAndArrivesInTheConversation() throws Exception {
        // Two fresh accounts; storing u[0]'s session makes every screen opened before the switch
        // further down act as the sender.
        Account[] u = ChatsTest.accounts("Алла", "Борис");
        TestSupport.storeSession(u[0].session);
        ChatviewActivity chat = ChatviewTest.open(u[1].id, u[1].name).get();
        chat.send_gift(null);
        Intent choose = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendgiftActivity.class.getName(), choose.getComponent().getClassName());

        SendgiftActivity gifts = Robolectric.buildActivity(SendgiftActivity.class, choose).setup().get();
        // The list field is filled only after the catalogue request answers, so reading it earlier
        // would give null.
        TestSupport.waitFor(() -> gifts.listView_sendgifts != null);
        assertEquals(u[1].name, ((TextView) gifts.findViewById(R.id.textView_sendgift_title)).getText().toString());
        // The expected ids, names and picture URLs come from the same server request, not from
        // constants, so the test follows whatever catalogue the server holds.
        String catalogue = TestSupport.post(ChatsTest.HOST + "/api/dating/gifts", "session", u[0].session);
        List<String[]> server = new ArrayList<>();
        // Each match yields id, name and medium picture URL in document order; the pattern needs
        // the three elements adjacent and in that order, otherwise it finds no rows.
        for (Matcher m = Pattern.compile("<id>(\\d+)</id><name>(.*?)</name><image_m_url>(.*?)</image_m_url>").matcher(catalogue); m.find(); )
            server.add(new String[]{m.group(1), m.group(2), m.group(3)});
        ListView list = gifts.listView_sendgifts;
        // At least two gifts are needed because the test later picks position 1.
        assertTrue(server.size() > 1);
        assertEquals(server.size(), list.getAdapter().getCount());
        for (int i = 0; i < server.size(); i++)
            assertEquals(server.get(i)[1], ChatsTest.text(list.getAdapter().getView(i, null, list), R.id.textView_sendgift_name));

        // Position 1 and id 1 select the second catalogue entry, which is server.get(1) in the
        // checks below.
        View second = list.getAdapter().getView(1, null, list);
        list.performItemClick(second, 1, 1);
        Intent send = shadowOf(gifts).getNextStartedActivity();
        assertEquals(Sendgift_sendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Integer.parseInt(server.get(1)[0]), send.getIntExtra("gift_id", 0));
        assertEquals(u[1].id, send.getIntExtra("user2_id", 0));

        Sendgift_sendActivity screen = Robolectric.buildActivity(Sendgift_sendActivity.class, send).setup().get();
        assertEquals(u[1].name, ((TextView) screen.findViewById(R.id.textView_sendgift_send_title)).getText().toString());
        screen.editText_sendgift_send_msg.setText("С праздником!");
        // With no helper installed the purchase fails, so submit only shows the purchase error
        // toast.
        screen.submit(null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        // Sleeping and then idling the main looper lets any posted work run, so the "0" read below
        // is not just an early read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        String contacts = TestSupport.post(ChatsTest.HOST + "/api/dating/contacts", "session", u[1].session);
        assertEquals("0", TestSupport.element(contacts, "sum"));

        // Replacing mHelper with the test's paid helper lets the purchase go through, so this
        // submit reaches the server.
        screen.mHelper = new PaidTest.PaidHelper(screen);
        screen.submit(null);
        TestSupport.waitFor(() -> screen.getString(R.string.Message_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Storing the recipient's session makes the newly opened chat load the conversation from
        // the recipient's side, with u[0] as the other party.
        TestSupport.storeSession(u[1].session);
        ChatviewActivity received = ChatviewTest.open(u[0].id, u[0].name).get();
        TestSupport.waitFor(() -> ChatviewTest.count(received) == 1);
        // ChatviewTest.row joins the row's fields with '|': sender name, message text, and here an
        // empty last field.
        assertEquals(u[0].name + "|С праздником!|", ChatviewTest.row(received, 0));
        assertEquals(server.get(1)[2], received.items.get(0).image_m_url);
    }

    @Test
    public void aGiftTheServerRefusesIsNotShownAsSent() throws Exception {
        Account[] u = ChatsTest.accounts("Алла", "Борис");
        // Saving only_photo=1 for the recipient makes the server refuse the sender; the assertion
        // expects the server's message about photo-only senders.
        TestSupport.post(ChatsTest.HOST + "/api/dating/settings", "session", u[1].session, "save", "1", "only_photo", "1");
        TestSupport.storeSession(u[0].session);
        // The intent is built by hand with the extras the sending screen reads, which skips the
        // chat and catalogue screens.
        Intent send = new Intent(RuntimeEnvironment.getApplication(), Sendgift_sendActivity.class).putExtra("user2_id", u[1].id)
                .putExtra("gift_id", 1).putExtra("gift_image_m_url", "").putExtra("user2_title", u[1].name).putExtra("user2_image_m_url", "");
        Sendgift_sendActivity screen = Robolectric.buildActivity(Sendgift_sendActivity.class, send).setup().get();
        screen.mHelper = new PaidTest.PaidHelper(screen);
        // Counting toasts first lets the wait detect a new toast even if its text matches an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        screen.submit(null);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Пользователь принимает сообщения только от анкет с фото", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGiftWithoutAPictureShowsNoneInARecycledRow() throws Exception {
        ArrayList<Gift> rows = new ArrayList<>();
        // The second gift has an empty picture URL; the helper checks that reusing the first row's
        // view for it leaves no picture behind.
        rows.add(new Gift(1, false, 0, "Роза", "https://dating-app.example/images/gift_ring.png"));
        rows.add(new Gift(2, false, 1, "Торт", ""));
        ChatviewTest.recycledRowShowsNoPicture(new SendgiftListAdapter(RuntimeEnvironment.getApplication(), rows), R.id.imageView_sendgift_image_s);
    }
}
