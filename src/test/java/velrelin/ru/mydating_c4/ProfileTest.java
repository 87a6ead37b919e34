/*
 * Robolectric tests of the profile screen: each test stores a session, builds ProfileActivity and
 * waits until the birthday label is filled, which marks the profile as loaded. Edits are saved by
 * calling edit(null) and reading the toast that follows. Opening a second activity with the same
 * session reloads the profile, so saved and refused changes are checked against what comes back.
 * Picture tests answer the gallery pick with a URI served by an in-test content provider that
 * writes a 7×5 PNG on demand, so the preview's bitmap size shows the picked file was decoded.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric simulates activities, dialogs, toasts and the main looper inside the JVM, so no
 * device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Stands in for the gallery: each picture is a small PNG it writes, its path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Registers a Gallery instance under the authority "gallery.test" before handing out the
         * URI, so the activity's resolver can reach it; the name becomes the URI's last segment
         * and so the cache file name.
         */
        static Uri picture(String name) {
            Robolectric.setupContentProvider(Gallery.class, "gallery.test");
            return Uri.parse("content://gallery.test/" + name);
        }

        /**
         * Maps a URI to a file in the app cache named by its last segment, so query and openFile
         * for one name share a single file.
         */
        File file(Uri uri) {
            File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            try {
                // The blank 7×5 RGB PNG is written only when the file is absent, so later lookups
                // reuse it.
                if (!f.exists())
                    ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", f);
            } catch (IOException e) {
                // query cannot declare IOException, so a failed write is rethrown unchecked and
                // fails the test.
                throw new RuntimeException(e);
            }
            return f;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One DATA column with one row holding the absolute file path, the shape a lookup of
            // MediaStore's DATA column reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the same file read-only, so a picture can also be decoded from a stream
            // instead of a path.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true lets the provider register; the write operations do nothing because the
         * tests only read pictures.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery whose pictures have no file path: "none…" answers no cursor, the others no path column. */
    public static class CloudGallery extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A name such as "none.png" gets no cursor at all.
            if (uri.getLastPathSegment().startsWith("none"))
                return null;
            // Only DISPLAY_NAME is offered, so a DATA lookup finds no path; the inherited openFile
            // still serves the 7×5 PNG.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
    }

    /** Opens the profile screen with that session and waits for the loaded profile. */
    static ProfileActivity open(String session) throws Exception {
        // The session is stored before the activity is built; setup() then runs create, start and
        // resume.
        TestSupport.storeSession(session);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A non-empty birthday label is the signal that the load finished.
        TestSupport.waitFor(() -> a.textView_profile_birthday.getText().length() > 0);
        return a;
    }

    static String save(ProfileActivity a) throws Exception {
        // Clearing toasts first ensures the toast waited for is this save's own, not one left by
        // an earlier load or save.
        ShadowToast.reset();
        // edit is the save handler and is called directly with no view.
        a.edit(null);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static String text(android.widget.TextView v) {
        return v.getText().toString();
    }

    @Test
    public void loadsPicksADateAndSavesKeepingTheOldPassword() throws Exception {
        String email = TestSupport.uniqueEmail("vera");
        String session = TestSupport.signUp("Вера", email, 2);
        ProfileActivity a = open(session);
        assertEquals("Вера", text(a.editText_profile_name));
        assertEquals(email, text(a.editText_profile_email));
        assertTrue(a.radioButton2profile.isChecked());
        assertFalse(a.radioButton1profile.isChecked());
        // The birthday is expected as day.month.year without zero padding.
        assertEquals("5.7.1990", text(a.textView_profile_birthday));

        a.textView_profile_birthday.performClick();
        // Idling the main looper lets the date picker opened by the click be shown.
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so Calendar.MARCH (2) shows as 3, giving "14.3.1985".
        picker.updateDate(1985, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("14.3.1985", text(a.textView_profile_birthday));

        String newEmail = TestSupport.uniqueEmail("vera.new");
        a.editText_profile_name.setText("Вера Новая");
        a.editText_profile_email.setText(newEmail);
        a.radioButton1profile.setChecked(true);
        // A successful save must answer with the data_save string.
        assertEquals(a.getString(R.string.data_save), save(a));

        // A fresh activity reloads from the server, so these checks prove the edits were stored
        // there.
        ProfileActivity b = open(session);
        assertEquals("Вера Новая", text(b.editText_profile_name));
        assertEquals(newEmail, text(b.editText_profile_email));
        assertTrue(b.radioButton1profile.isChecked());
        assertFalse(b.radioButton2profile.isChecked());
        assertEquals("14.3.1985", text(b.textView_profile_birthday));
        // Logging in with the new e-mail and the original password shows the save kept the
        // password; a non-empty session element means the login succeeded.
        String login = TestSupport.post("https://signup-service.example/api/dating/login",
                "email", newEmail, "password", "secret123");
        assertFalse(TestSupport.element(login, "session").isEmpty());
    }

    @Test
    public void aRefusedSaveShowsTheServersErrorAndChangesNothing() throws Exception {
        String email = TestSupport.uniqueEmail("zoya");
        String session = TestSupport.signUp("Зоя", email, 2);
        ProfileActivity a = open(session);
        // Refusals are shown as the error string, ": ", then the server's message.
        String error = a.getString(R.string.error) + ": ";

        a.editText_profile_name.setText("");
        assertEquals(error + "Укажите имя", save(a));
        a.editText_profile_name.setText("Зоя Новая");
        a.editText_profile_email.setText("no-at-sign");
        // An e-mail with no @ is refused with the server's e-mail message, even though the name is
        // now valid.
        assertEquals(error + "Неверный e-mail", save(a));

        // Reopening still shows the original name and e-mail, so neither refused save stored
        // anything.
        ProfileActivity b = open(session);
        assertEquals("Зоя", text(b.editText_profile_name));
        assertEquals(email, text(b.editText_profile_email));
    }

    @Test
    public void aPictureFromTheGalleryShowsAsThePreview() throws Exception {
        ProfileActivity a = open("seed-anna");
        a.imageView_profile.performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Clicking the picture must start an ACTION_PICK for any image type.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // receiveResult delivers the pick result to the activity as if the gallery had answered.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.picture("face.png")));
        // The preview must hold a BitmapDrawable; 7×5 matches the PNG written by Gallery.file.
        Bitmap shown = ((BitmapDrawable) a.imageView_profile.getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }

    @Test
    public void aSaveThatCannotReachTheServerSaysSoAndKeepsTheEdits() throws Exception {
        ProfileActivity a = open(TestSupport.signUp("Ира", 2));
        a.editText_profile_name.setText("Ирина");
        // With the network cut, the save's toast must begin with the error string, and the edited
        // name stays in the field.
        assertTrue(TestSupport.withoutNetwork(() -> save(a)).startsWith(a.getString(R.string.error)));
        assertEquals("Ирина", text(a.editText_profile_name));
    }

    @Test
    public void aPictureWithoutAFilePathStillShowsAsThePreview() throws Exception {
        ProfileActivity a = open("seed-anna");
        // Registers CloudGallery under its own authority, apart from the plain gallery.
        Robolectric.setupContentProvider(CloudGallery.class, "cloud.test");
        // "cloud.png" gets a cursor without a path column and "none.png" gets no cursor; both must
        // still show the picture.
        for (String name : new String[]{"cloud.png", "none.png"}) {
            a.imageView_profile.performClick();
            // The drawable is cleared so each pass's check sees that pass's picture, not the
            // previous one.
            a.imageView_profile.setImageDrawable(null);
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://cloud.test/" + name)));
            // A width of 7 shows the PNG was read even without a file path.
            assertEquals(7, ((BitmapDrawable) a.imageView_profile.getDrawable()).getBitmap().getWidth());
        }
    }
}
