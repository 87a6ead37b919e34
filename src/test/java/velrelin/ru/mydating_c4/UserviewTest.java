/*
 * Checks that a click in the users grid opens the profile of the clicked user and that the
 * profile's buttons work. One account sends a gift to a newly signed-up, uniquely named user. A
 * fresh viewer then opens the list, finds her row and clicks it. The test checks the profile's
 * fields, the previous/next walk through the loaded rows, and the chat and gift screens it starts
 * for her id.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserviewTest {

    @Test
    public void gridClickShowsThatUserWalksNeighboursAndOpensChatAndGifts() throws Exception {
        String giver = TestSupport.signUp("Даритель", 1);
        String name = UsersListTest.unique("Одарённая");
        TestSupport.signUp(name, 2);
        int id = UsersListTest.idOf(name, giver);
        TestSupport.post("https://dating-app.example/api/dating/contacts/send", "session", giver,
                "user2_id", String.valueOf(id), "gift_id", "1", "content", "");
        UsersListTest.freshViewer("Гость анкеты", 1);
        UsersActivity list = UsersListTest.open(new Intent());
        int position = UsersListTest.position(list, id);
        List<User> rows = UsersListTest.rows(list);

        Intent intent = UsersListTest.click(list, position);
        assertEquals(UserviewActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the click produced, so it reads the same extras as
        // a real launch.
        UserviewActivity profile = Robolectric.buildActivity(UserviewActivity.class, intent).setup().get();
        assertTrue(profile.textView_userview_title.getText().toString().startsWith(name + ", "));
        assertEquals("Москва", profile.textView_userview_city_name.getText().toString());
        assertTrue(profile.textView_userview_info.getText().toString().startsWith("36 лет, Москва"));
        assertEquals("1", profile.textView_userview_gifts.getText().toString());
        assertEquals(View.VISIBLE, profile.imageView_userview_gift.getVisibility());
        // Her picture (the placeholder until Picasso has it) shows.
        assertTrue(profile.imageView_userview_image.getDrawable() != null);
        // The counter shows the row index over the last index; for example, position 3 in 5 rows
        // reads "3 / 4".
        assertEquals(position + " / " + (rows.size() - 1), profile.textView_userview_count.getText().toString());

        // Previous / next walk the loaded users and stop at the first and the last.
        for (int i = position; i > 0; i--)
            profile.previous(null);
        // After position presses the title is row 1, not row 0, so previous stops at index 1; for
        // position 3 the third press stays on row 1.
        assertEquals(rows.get(1).name, profile.textView_userview_title.getText().toString());
        // These are size - 1 presses from index 1, one more than the size - 2 needed to reach the
        // end, so the last press checks that next stops there.
        for (int i = 1; i < rows.size(); i++)
            profile.next(null);
        assertEquals(rows.get(rows.size() - 1).name, profile.textView_userview_title.getText().toString());
        assertEquals((rows.size() - 1) + " / " + (rows.size() - 1), profile.textView_userview_count.getText().toString());
        for (int i = rows.size() - 1; i > position; i--)
            profile.previous(null);
        assertEquals(rows.get(position).name, profile.textView_userview_title.getText().toString());

        // getNextStartedActivity returns started intents in order, so the chat intent must be read
        // before the gift intent.
        ShadowActivity shadow = shadowOf(profile);
        profile.write(null);
        Intent chat = shadow.getNextStartedActivity();
        assertEquals(ChatviewActivity.class.getName(), chat.getComponent().getClassName());
        // A missing extra gives 0 and fails unless the id happens to be 0.
        assertEquals(id, chat.getIntExtra("user_user_id", 0));
        assertEquals(rows.get(position).name, chat.getStringExtra("user_title"));
        profile.gift(null);
        Intent gifts = shadow.getNextStartedActivity();
        assertEquals(SendgiftActivity.class.getName(), gifts.getComponent().getClassName());
        assertEquals(id, gifts.getIntExtra("user2_id", 0));
    }
}
