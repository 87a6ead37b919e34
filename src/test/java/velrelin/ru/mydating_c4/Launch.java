/*
 * Follows at most one screen change: if MainActivity starts another activity, that activity is
 * built from the same intent and given three seconds of waits, otherwise the start screen itself
 * is shown. printTexts then walks the window's views depth first, and the window is measured, laid
 * out and drawn at 480 by 800 pixels into the bitmap that is written out.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app under Robolectric against the running stub server (README): builds
 * MainActivity, follows it to its first screen, prints that screen and its texts, and saves a
 * picture of it as target/launch.png. Not a test: run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Activity shown = MainActivityTest.start();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // With no started intent, for example without a stored session, the start screen itself is
        // printed and drawn.
        if (next != null) {
            shown = (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Repeats always-true waits for 3000 ms so that the next screen's requests can answer
            // before its texts are read.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end)
                TestSupport.waitFor(() -> true);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        View decor = shown.getWindow().getDecorView();
        printTexts(decor);

        // Measuring and laying out at exactly 480 by 800 matches the bitmap's size, so the drawing
        // fills the whole picture.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launch.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree; visible views with
        // empty text print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
