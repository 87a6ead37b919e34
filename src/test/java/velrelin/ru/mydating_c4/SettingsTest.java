/*
 * Tests the settings screen's eleven checkboxes loaded from and saved to the server. open builds
 * the activity and waits until the loaded vizit-hidden value is non-empty; boxes flattens the
 * boxes into a 0/1 string so a whole state is one assertion. A failure case cuts the network and
 * waits for the error toast.
 */
package velrelin.ru.mydating_c4;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Waits for the error toast of a failed request. */
    static void waitForError() throws Exception {
        // The latest toast is null until one shows, so the comparison keeps failing and polling
        // continues until the error toast appears.
        TestSupport.waitFor(() -> PaidTest.string(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The eleven boxes, in the order the server names them, as 0/1 digits. */
    static String boxes(SettingsActivity a) {
        // Index i of the result string is box i of this array, so the order must not change.
        CheckBox[] all = {a.checkBox_settins_email_post, a.checkBox_settins_email_like, a.checkBox_settins_email_gift,
                a.checkBox_settins_gcm_post, a.checkBox_settins_gcm_like, a.checkBox_settins_gcm_gift,
                a.checkBox_settins_gcm_message_view, a.checkBox_settins_age_hidden, a.checkBox_settins_only_photo,
                a.checkBox_settins_premium_hidden, a.checkBox_settins_vizit_hidden};
        StringBuilder s = new StringBuilder();
        for (CheckBox c : all)
            s.append(c.isChecked() ? '1' : '0');
        return s.toString();
    }

    static SettingsActivity open() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.waitFor(() -> !a.Xml_vizit_hidden.isEmpty());
        return a;
    }

    @Test
    public void theBoxesLoadAndComeBackAsSaved() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Сева", 1));
        SettingsActivity a = open();
        // A new account loads with the first seven boxes ticked and the last four clear.
        assertEquals("11111110000", boxes(a));

        a.checkBox_settins_email_like.setChecked(false);
        a.checkBox_settins_gcm_gift.setChecked(false);
        a.checkBox_settins_age_hidden.setChecked(true);
        a.checkBox_settins_vizit_hidden.setChecked(true);
        a.edit(null);
        // Waiting until the saved age-hidden value reads "1" marks the save reply as handled.
        TestSupport.waitFor(() -> a.Xml_age_hidden.equals("1"));
        // Trace: boxes 1 and 5 cleared, 7 and 10 ticked turn "11111110000" into "10111011001".
        assertEquals("10111011001", boxes(a));
        // A save stays on the settings screen and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        assertEquals("10111011001", boxes(open()));
    }

    @Test
    public void aFailedSaveOrLoadSaysSoAndKeepsTheBoxesAsSet() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Ия", 2));
        SettingsActivity a = open();
        a.checkBox_settins_email_post.setChecked(false);
        TestSupport.withoutNetwork(() -> {
            a.edit(null);
            waitForError();
            assertEquals("01111110000", boxes(a));
            // Clearing toasts lets the second wait see the failed load's own error toast, not the
            // failed save's.
            ShadowToast.reset();
            SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            waitForError();
            assertNull(shadowOf(b).getNextStartedActivity());
            // The block must return a value, so it returns null.
            return null;
        });
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
