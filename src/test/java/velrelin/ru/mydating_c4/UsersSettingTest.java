/*
 * Robolectric tests of the search-filter screen, run against the stub server. The change helper
 * adds one step's fields to the filter kept so far and asks the server directly for the count that
 * filter gives. It then makes the matching change on the screen and waits until the screen shows
 * the same title, so every step checks the screen's own request against the server's answer. The
 * tests then save, check the stored preferences and the filtered list, and reopen the screen.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersSettingTest {
    /**
     * Built up across change calls within one test; JUnit makes a new instance for each test, so
     * each starts empty. A repeated key such as sex_id keeps its first position but takes the
     * newest value.
     */
    private final Map<String, String> filter = new LinkedHashMap<>();
    /**
     * Set by each test before the first change call, since every request here is made as that
     * account.
     */
    private String session;

    /** Makes one change on the screen and waits until it shows the server's count for the filter so far. */
    private void change(UsersSettingActivity activity, Runnable change, String... pairs) throws Exception {
        for (int i = 0; i < pairs.length; i += 2)
            filter.put(pairs[i], pairs[i + 1]);
        // get_users=1 asks only for a count, which comes back as a title starting "Найдено анкет:
        // ".
        List<String> form = new ArrayList<>(Arrays.asList("session", session, "get_users", "1"));
        filter.forEach((k, v) -> { form.add(k); form.add(v); });
        String title = TestSupport.element(TestSupport.post(UsersListTest.USERS, form.toArray(new String[0])), "title");
        assertTrue(title, title.startsWith("Найдено анкет: "));
        // Cleared so the wait can only succeed once the screen has received the reply to this
        // change.
        activity.filters_message.setText("");
        change.run();
        TestSupport.waitFor(() -> activity.filters_message.getText().toString().equals(title));
    }

    @Test
    public void eachChangeShowsTheCountAndSaveOpensTheFilteredList() throws Exception {
        session = UsersListTest.freshViewer("Ищущий", 1);
        UsersSettingActivity activity = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        change(activity, () -> activity.user_setting_age2.setText("32"), "age2", "32");
        change(activity, () -> activity.radioButton1.setChecked(true), "sex_id", "1");
        change(activity, () -> activity.radioButton2.setChecked(true), "sex_id", "2");
        change(activity, () -> activity.checkBox_filter_photo.setChecked(true), "photo", "1");
        change(activity, () -> activity.user_setting_age1.setText("28"), "age1", "28");
        change(activity, () -> activity.radioButton_25_miles.setChecked(true), "distance", "25");
        // Keeps the count for country 1 so the switch back can be checked against it.
        String russia = activity.filters_message.getText().toString();
        // Казахстан: none of the seeded accounts, all in Россия; back to Россия counts them again.
        change(activity, () -> activity.spinner_location.setSelection(3), "country_id", "4");
        assertEquals("Найдено анкет: 0", activity.filters_message.getText().toString());
        change(activity, () -> activity.spinner_location.setSelection(0), "country_id", "1");
        assertEquals(russia, activity.filters_message.getText().toString());

        activity.save(null);
        SharedPreferences prefs = TestSupport.prefs();
        // Sex 2 is stored because the second radio button was the last one set. Every other value
        // is the last one entered.
        assertEquals(2, prefs.getInt("search_sex_id", 0));
        assertEquals(1, prefs.getInt("search_photo", 0));
        assertEquals(28, prefs.getInt("search_age1", 0));
        assertEquals(32, prefs.getInt("search_age2", 0));
        assertEquals(25, prefs.getInt("search_distance", 0));
        assertEquals(1, prefs.getInt("search_country_id", 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), intent.getComponent().getClassName());

        // Women with a photo aged 28 to 32: of the seeded accounts Анна (30) and Кира (29).
        UsersActivity list = UsersListTest.open(intent);
        List<Integer> ids = new ArrayList<>();
        for (User u : UsersListTest.rows(list))
            ids.add(u.id);
        // Of the seeded accounts only 1 and 9 may match; 2 to 8 must be missing.
        assertTrue(ids.toString(), ids.contains(1) && ids.contains(9));
        for (int seeded : new int[]{2, 3, 4, 5, 6, 7, 8})
            assertFalse(ids.toString(), ids.contains(seeded));
        // Every one of the XmlSumAll results must be aged 28 to 32 and have a small photo URL.
        for (int i = 0; i < list.XmlSumAll; i++) {
            int age = Integer.parseInt(list.ages[i]);
            assertTrue(age >= 28 && age <= 32 && !list.image_s_urls[i].isEmpty());
        }

        // The screen opens again with the stored filter.
        UsersSettingActivity again = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        assertTrue(again.radioButton2.isChecked() && again.checkBox_filter_photo.isChecked() && again.radioButton_25_miles.isChecked());
        assertEquals("28", again.user_setting_age1.getText().toString());
        assertEquals("32", again.user_setting_age2.getText().toString());
        assertEquals(0, again.spinner_location.getSelectedItemPosition());
    }

    @Test
    public void anAgeTooLongForAnIntIsRefusedAndCanBeCorrected() throws Exception {
        session = UsersListTest.freshViewer("Опечатка", 1);
        UsersSettingActivity activity = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        change(activity, () -> activity.user_setting_age1.setText("9"), "age1", "9");
        // Eleven digits are more than an int can hold (at most 2147483647). Save must then show
        // the error toast, store nothing (age1 stays 0, since "9" was never saved) and start
        // nothing.
        activity.user_setting_age1.setText("99999999999");
        activity.save(null);
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestSupport.prefs().getInt("search_age1", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A valid age after the error saves normally and opens the list.
        activity.user_setting_age1.setText("30");
        activity.save(null);
        assertEquals(30, TestSupport.prefs().getInt("search_age1", 0));
        assertEquals(UsersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
