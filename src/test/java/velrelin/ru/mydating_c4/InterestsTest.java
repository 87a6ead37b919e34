/*
 * Tests the interests screen against the server. add types a name and presses add, after runs any
 * click and waits until the activity's adapter field is replaced, and names reads the names from
 * the activity's interests list. A replaced adapter is the sign that a reply redrew the list, so
 * after suits only requests expected to succeed; the failure test waits on the error toast
 * instead. A final test cuts the network before the screen loads and checks that delete only
 * reports the missing connection.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestsTest {

    /** Runs one of the screen's requests and waits until the list is drawn anew. */
    static List<String> after(InterestsActivity a, Runnable click) throws Exception {
        // The check is by identity: a new adapter object counts as a redraw even if its rows are
        // the same.
        Object before = a.InterestsListAdapter;
        click.run();
        TestSupport.waitFor(() -> a.InterestsListAdapter != before);
        return names(a);
    }

    static List<String> add(InterestsActivity a, String name) throws Exception {
        return after(a, () -> {
            a.editText_enterests.setText(name);
            a.add(null);
        });
    }

    static List<String> names(InterestsActivity a) {
        List<String> names = new ArrayList<>();
        for (Interests i : a.interests)
            names.add(i.name);
        return names;
    }

    @Test
    public void addsTypedInterestsAndDeletesTickedOnes() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Инна", 2));
        InterestsActivity a = Robolectric.buildActivity(InterestsActivity.class).setup().get();
        TestSupport.waitFor(() -> a.InterestsListAdapter != null);
        // A freshly signed-up account starts with no interests.
        assertEquals(Arrays.asList(), names(a));

        assertEquals(Arrays.asList("Шахматы"), add(a, "Шахматы"));
        // After a successful add the input field is cleared.
        assertEquals("", a.editText_enterests.getText().toString());
        assertEquals("Интерес добавлен", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Шахматы", "Танцы"), add(a, "Танцы"));
        // Adding empty text still redraws the list but adds no row.
        assertEquals(Arrays.asList("Шахматы", "Танцы"), add(a, ""));

        // Clicking the checkbox in a freshly made view of row 0 ticks the first interest, so
        // delete removes only that one.
        a.InterestsListAdapter.getView(0, null, a.listView_interests)
                .findViewById(R.id.checkBox_interests_row).performClick();
        assertEquals(Arrays.asList("Танцы"), after(a, () -> a.delete(null)));
    }

    @Test
    public void aFailedRequestSaysSoAndKeepsTheListAndTheTypedText() throws Exception {
        TestSupport.storeSession(TestSupport.signUp("Инна", 2));
        InterestsActivity a = Robolectric.buildActivity(InterestsActivity.class).setup().get();
        TestSupport.waitFor(() -> a.InterestsListAdapter != null);
        add(a, "Шахматы");
        String error = a.getString(R.string.error) + ": ";
        TestSupport.withoutNetwork(() -> {
            a.editText_enterests.setText("Танцы");
            a.add(null);
            // String.valueOf turns a missing toast (null) into "null", so startsWith cannot throw
            // before any toast is shown.
            TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error));
            return null;
        });
        assertEquals(Arrays.asList("Шахматы"), names(a));
        assertEquals("Танцы", a.editText_enterests.getText().toString());
    }

    @Test
    public void deleteBeforeAnyListOnlySaysThereIsNoNetwork() throws Exception {
        // Removing the active network before setup keeps the screen from loading any list.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InterestsActivity a = Robolectric.buildActivity(InterestsActivity.class).setup().get();
        // Resetting drops toasts left from setup, so the assertion sees delete's own toast.
        ShadowToast.reset();
        a.delete(null);
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
