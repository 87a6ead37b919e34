/*
 * Tests the sign-up screen reached from the main screen's sign-up action. The good path fills the
 * form, picks a birth date, accepts the terms, submits and waits until the progress dialog is
 * gone. It then checks that the photo-adding screen started and that the session and profile were
 * written to preferences. The refusal path checks which of the six error rows the server's answer
 * marks, that nothing is stored, and that an offline submit is stopped with a toast and can be
 * retried on the same screen.
 */
package velrelin.ru.mydating_c4;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    static SignupActivity open() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.signup(null);
        // Building the sign-up screen from the intent MainActivity started keeps whatever extras
        // it carries.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    /** Answers the terms dialog that ps() opens. */
    static void answerTerms(SignupActivity signup, int button) throws Exception {
        signup.ps(null);
        TestSupport.waitFor(() -> true);
        // The newest alert dialog is the terms dialog; the positive button ticks the terms box and
        // the negative one clears it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    static void waitForReply(SignupActivity signup) throws Exception {
        // The progress dialog being hidden marks the server's reply as handled.
        TestSupport.waitFor(() -> !signup.pDialog.isShowing());
    }

    @Test
    public void goodFormWithPickedDateAndAcceptedTermsStoresTheProfileAndOpensPhotosadd() throws Exception {
        SignupActivity signup = open();
        String email = TestSupport.uniqueEmail("vera");
        signup.editText_signup_name.setText("Вера");
        signup.editText_signup_email.setText(email);
        signup.editText_signup_password.setText("secret123");
        signup.radioButton2.setChecked(true);

        signup.onLabelClick(signup.textView_signup_birthday);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is zero-based March, so the label reads "9.3.1991".
        picker.updateDate(1991, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("9.3.1991", signup.textView_signup_birthday.getText().toString());

        answerTerms(signup, DialogInterface.BUTTON_POSITIVE);
        assertTrue(signup.checkBox_signup_ps.isChecked());

        signup.signup(null);
        waitForReply(signup);
        assertEquals(PhotosaddActivity.class.getName(), MainActivityTest.startedClass(shadowOf(signup)));
        assertFalse(TestSupport.prefs().getString("session", "").isEmpty());
        assertEquals("Вера", TestSupport.prefs().getString("profile_name", ""));
        assertEquals(email, TestSupport.prefs().getString("profile_email", ""));
        // Sex 2 matches radioButton2 being checked.
        assertEquals(2, TestSupport.prefs().getInt("profile_sex_id", 0));
        assertEquals(9, TestSupport.prefs().getInt("profile_birthday_d", 0));
        assertEquals(3, TestSupport.prefs().getInt("profile_birthday_m", 0));
        assertEquals(1991, TestSupport.prefs().getInt("profile_birthday_y", 0));
    }

    /** Which error rows show (name, email, password, sex, birthday, terms): with text, at a visible size. */
    static void assertMarked(SignupActivity s, boolean... marked) {
        TextView[] rows = {s.textView_signup_name_error, s.textView_signup_email_error, s.textView_signup_password_error,
                s.textView_signup_sex_id_error, s.textView_signup_birthday_error, s.textView_signup_ps_error};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + i, marked[i], rows[i].getText().length() > 0);
            assertEquals("row " + i, marked[i], rows[i].getTextSize() > 0);
        }
    }

    @Test
    public void refusedFormsMarkOnlyTheRowsTheServerNamesAndStoreNothing() throws Exception {
        SignupActivity signup = open();
        signup.signup(null);
        waitForReply(signup);
        // An empty form is refused on all six rows.
        assertMarked(signup, true, true, true, true, true, true);
        assertEquals("Укажите имя", signup.textView_signup_name_error.getText().toString());

        // a taken e-mail, no birth date, terms ticked then unticked in the dialog: only those rows
        signup.editText_signup_name.setText("Глеб");
        signup.editText_signup_email.setText("gleb@example.com");
        signup.editText_signup_password.setText("secret123");
        signup.radioButton1.setChecked(true);
        answerTerms(signup, DialogInterface.BUTTON_POSITIVE);
        // Accepting then declining leaves the terms unticked, so the terms row is expected to be
        // marked.
        answerTerms(signup, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(signup.checkBox_signup_ps.isChecked());
        signup.signup(null);
        waitForReply(signup);
        // Only the e-mail, birthday and terms rows are marked; name, password and sex passed.
        assertMarked(signup, false, true, false, false, true, true);
        assertEquals("Этот e-mail уже зарегистрирован", signup.textView_signup_email_error.getText().toString());
        assertNull(shadowOf(signup).getNextStartedActivity());
        // No session was stored by either refused submit.
        assertEquals("", TestSupport.prefs().getString("session", ""));

        // offline: the progress dialog goes away and the user is told
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SignupActivity offline = Robolectric.buildActivity(SignupActivity.class).setup().get();
        offline.signup(null);
        // Offline, the submit hides the progress dialog straight away and shows the no_internet
        // toast.
        assertFalse(offline.pDialog.isShowing());
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        // back online, the same screen sends the form
        shadowOf(cm).setActiveNetworkInfo(online);
        // The same activity instance now reaches the server, and its still-empty form is refused
        // on every row.
        offline.signup(null);
        waitForReply(offline);
        assertMarked(offline, true, true, true, true, true, true);
    }
}
