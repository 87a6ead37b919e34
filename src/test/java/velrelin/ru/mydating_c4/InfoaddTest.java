/*
 * Tests the extra-profile questionnaire against the server. open builds the screen with a "filter"
 * extra and waits for the stored answers, save presses edit and waits for the resulting toast, and
 * form flattens every field into one string so a whole save-and-reload round trip is checked with
 * one assert. A successful save with filter 0 starts UsersActivity and with filter 1 starts
 * UsersSettingActivity. Further tests cover a weight the server rejects, a session it does not
 * know, and a save made with the network cut.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoaddTest {

    /** Opens the questionnaire and waits for the saved answers to load. */
    static InfoaddActivity open(int filter) throws Exception {
        InfoaddActivity activity = Robolectric.buildActivity(InfoaddActivity.class,
                new Intent().putExtra("filter", filter)).setup().get();
        // Waits until XmlResponse reads "get_data", which these tests take as the sign that the
        // load's answer has arrived.
        TestSupport.waitFor(() -> activity.XmlResponse.equals("get_data"));
        // The condition is true at once; the call only gives TestSupport.waitFor one more pass
        // before the form is read.
        TestSupport.waitFor(() -> true);
        return activity;
    }

    static void save(InfoaddActivity activity) throws Exception {
        // Counting toasts first makes the wait end on this save's own toast, whether it reports
        // success or an error.
        int toasts = ShadowToast.shownToastCount();
        activity.edit(null);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** All the questionnaire's answers as the form shows them. */
    static String form(InfoaddActivity a) {
        StringBuilder f = new StringBuilder();
        // Order: nine text fields each followed by '|', then the four spinner positions, the four
        // radio buttons and the fourteen checkboxes (six lk, then eight mp), each separated by
        // spaces; the first two of these groups are closed by '|' and the last is not.
        for (TextView t : new TextView[]{a.EditText_profile_greeting, a.EditText_profile_about, a.EditText_profile_about_you,
                a.EditText_profile_job, a.EditText_profile_facebook, a.EditText_profile_twitter, a.EditText_profile_weight,
                a.EditText_profile_growth, a.EditText_profile_LanguageKnowledge_other})
            f.append(t.getText()).append('|');
        for (Spinner t : new Spinner[]{a.spinner_profile_bodytype, a.spinner_profile_children, a.spinner_profile_Education,
                a.spinner_profile_Residence})
            f.append(t.getSelectedItemPosition()).append(' ');
        f.append('|');
        for (CompoundButton t : new CompoundButton[]{a.RadioButton_profile_weight1, a.RadioButton_profile_weight2,
                a.RadioButton_profile_growth1, a.RadioButton_profile_growth2})
            f.append(t.isChecked()).append(' ');
        f.append('|');
        for (CompoundButton t : new CompoundButton[]{a.checkBox_profile_lk1, a.checkBox_profile_lk2, a.checkBox_profile_lk3,
                a.checkBox_profile_lk4, a.checkBox_profile_lk5, a.checkBox_profile_lk6, a.checkBox_profile_mp1,
                a.checkBox_profile_mp2, a.checkBox_profile_mp3, a.checkBox_profile_mp4, a.checkBox_profile_mp5,
                a.checkBox_profile_mp6, a.checkBox_profile_mp7, a.checkBox_profile_mp8})
            f.append(t.isChecked()).append(' ');
        return f.toString();
    }

    @Test
    public void savedAnswersComeBackOnTheNextLoadAndTheUserListOpens() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Олег", 1));
        InfoaddActivity a = open(0);

        a.EditText_profile_greeting.setText("Привет всем");
        a.EditText_profile_about.setText("Люблю горы");
        a.EditText_profile_about_you.setText("Добрую");
        a.EditText_profile_job.setText("Инженер");
        a.spinner_profile_bodytype.setSelection(3);
        a.spinner_profile_children.setSelection(2);
        a.spinner_profile_Education.setSelection(4);
        a.spinner_profile_Residence.setSelection(1);
        a.RadioButton_profile_weight2.setChecked(true);
        a.EditText_profile_weight.setText("80");
        a.RadioButton_profile_growth1.setChecked(true);
        a.EditText_profile_growth.setText("182");
        a.EditText_profile_facebook.setText("oleg.fb");
        a.EditText_profile_twitter.setText("@oleg");
        a.checkBox_profile_lk1.setChecked(true);
        a.checkBox_profile_lk3.setChecked(true);
        a.EditText_profile_LanguageKnowledge_other.setText("эсперанто");
        a.checkBox_profile_mp2.setChecked(true);
        a.checkBox_profile_mp8.setChecked(true);
        save(a);
        assertEquals(a.getString(R.string.data_save), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("date_vizit", next.getStringExtra("sort"));

        InfoaddActivity b = open(0);
        // Worked check: spinners 3, 2, 4, 1 give "3 2 4 1 |"; weight2 and growth1 give "false true
        // true false"; lk1, lk3, mp2 and mp8 are checkbox positions 1, 3, 8 and 14, the only true
        // values in the last group.
        assertEquals("Привет всем|Люблю горы|Добрую|Инженер|oleg.fb|@oleg|80|182|эсперанто|3 2 4 1 |"
                + "false true true false |true false true false false false false true false false false false false true ", form(b));
        // A load on its own starts nothing; only a save navigates.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void fromTheSearchFilterItReturnsThereAndRefusedAnswersStay() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Олег", 1));
        InfoaddActivity a = open(1);
        // A weight that is not a number is refused; the toast is the error prefix followed by the
        // server's message, and no screen is started.
        a.EditText_profile_weight.setText("восемьдесят");
        save(a);
        assertEquals(a.getString(R.string.error) + ": Вес — целое число", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.EditText_profile_weight.setText("80");
        save(a);
        // With filter 1 the successful save returns to the search settings instead of the user
        // list.
        assertEquals(UsersSettingActivity.class.getName(), MainActivityTest.startedClass(shadowOf(a)));

        // without a valid session the load sends the user to the start screen
        TestSupport.storeSession("no-such-session");
        // With a session the server does not know, the load starts MainActivity with mainpage 1.
        Intent start = shadowOf(open(0)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("mainpage", 0));
    }

    @Test
    public void aSaveThatCannotReachTheServerSaysSoAndKeepsTheEdits() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Олег", 1));
        InfoaddActivity a = open(0);
        a.EditText_profile_job.setText("Пилот");
        // withoutNetwork runs the save with the network cut; the toast is the error prefix with
        // nothing after it, and the typed job text is kept.
        TestSupport.withoutNetwork(() -> { save(a); return null; });
        assertEquals(a.getString(R.string.error) + ": ", ShadowToast.getTextOfLatestToast());
        assertEquals("Пилот", a.EditText_profile_job.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
