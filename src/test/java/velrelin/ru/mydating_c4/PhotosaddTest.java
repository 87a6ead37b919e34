/*
 * Robolectric tests of the photo step of sign-up, run with native graphics so real PNG and JPEG
 * bytes decode. Gallery is a content provider registered before each test: query answers
 * MediaStore's DATA column with the path in its static picture field and openFile serves that
 * file, so a test picks a picture by setting Gallery.picture and feeding PICKED back as the result
 * of the screen's pick intent. takePicture instead writes the bytes to the screen's newFile.
 * uploadAndExpect uploads, then checks the next screen, the toast, and that both stored image URLs
 * serve the exact bytes sent, while the offline, refused and pathless cases check that the screen
 * stays.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosaddTest {

    /** Stands in for the gallery: answers MediaStore's DATA column with the file it holds. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every test in the class and set before each pick; null makes query return a
         * row whose path is null.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Exactly one row comes back whatever the uri, projection or selection.
            cursor.addRow(new Object[]{picture == null ? null : picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static final Uri PICKED = Uri.parse("content://test.gallery/images/1");

    @Before
    public void signUp() throws Exception {
        // Registered before each test along with the storage and camera permissions, so both the
        // gallery and camera paths have what they ask for.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestSupport.storeSession(TestSupport.signUp("Нина", 2));
    }

    /** A 40x20 picture, PNG or JPEG; a JPEG gets an EXIF orientation tag when one is given. */
    static byte[] picture(Bitmap.CompressFormat format, int orientation) {
        // The 40 by 20 size makes a quarter turn visible as a preview width of 20 instead of 40.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        byte[] image = out.toByteArray();
        // Orientation 0 returns the encoded bytes untouched, so uploads can be compared to them
        // exactly.
        if (orientation == 0)
            return image;
        // The block is fixed except for one byte taken from orientation, so the value must fit in
        // a byte.
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0};
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The block is spliced in after the image's first two bytes and before the rest, keeping
        // every original byte in order.
        tagged.write(image, 0, 2);
        tagged.write(app1, 0, app1.length);
        tagged.write(image, 2, image.length - 2);
        return tagged.toByteArray();
    }

    static PhotosaddActivity open() {
        return Robolectric.buildActivity(PhotosaddActivity.class).setup().get();
    }

    static Bitmap preview(PhotosaddActivity activity) {
        return ((BitmapDrawable) activity.imageView_signup.getDrawable()).getBitmap();
    }

    /** Uploads and checks the stored URLs serve the picture, and that the questionnaire opens. */
    static void uploadAndExpect(PhotosaddActivity activity, byte[] sent) throws Exception {
        activity.edit(null);
        // edit starts the upload; the wait ends when the progress dialog has closed.
        TestSupport.waitFor(() -> !activity.pDialog.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoaddActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing filter extra fail the check for 0.
        assertEquals(0, next.getIntExtra("filter", -1));
        assertEquals(activity.getString(R.string.data_save), ShadowToast.getTextOfLatestToast());
        // Both the small and the big image URL in preferences must serve the very bytes sent, so
        // the upload must keep them unchanged.
        for (String key : new String[]{"profile_image_s_url", "profile_image_b_url"})
            assertArrayEquals(sent, download(TestSupport.prefs().getString(key, "")));
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies chunk by chunk until read returns -1 (or 0).
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            return body.toByteArray();
        }
    }

    static void pickFromGallery(PhotosaddActivity activity) {
        // add_photo must start an ACTION_PICK intent, answered at once with PICKED as its data,
        // which routes back to Gallery.
        activity.add_photo(null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    static File write(byte[] data) throws Exception {
        // Each call makes a new temp file; the .png suffix is used even for bytes that are not an
        // image.
        return Files.write(File.createTempFile("picked", ".png").toPath(), data).toFile();
    }

    @Test
    public void galleryPicturePreviewsUploadsAndOpensTheQuestionnaire() throws Exception {
        byte[] png = picture(Bitmap.CompressFormat.PNG, 0);
        Gallery.picture = write(png);
        PhotosaddActivity activity = open();
        pickFromGallery(activity);
        // A small picture is previewed at its full width of 40.
        assertEquals(40, preview(activity).getWidth());
        uploadAndExpect(activity, png);
    }

    @Test
    public void aLargeGalleryPictureIsPreviewedScaledDown() throws Exception {
        // A picture much larger than the preview box, so it must be sampled down.
        Bitmap big = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 90, out);
        Gallery.picture = write(out.toByteArray());
        PhotosaddActivity activity = open();
        pickFromGallery(activity);
        assertEquals(400, preview(activity).getWidth());   // sampled by 2 for the 200 x 200 preview
    }

    /** Plays the camera: writes the picture where the capture intent asks for it. */
    static void takePicture(PhotosaddActivity activity, byte[] jpeg) throws Exception {
        // add_photo2 must start the capture intent whose EXTRA_OUTPUT is the FileProvider URI of
        // the screen's newFile.
        activity.add_photo2(null);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "velrelin.ru.mydating_c4.provider", activity.newFile),
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(activity.newFile.toPath(), jpeg);   // the file behind that URI
        // The capture result carries no data, so the screen must read the picture back from
        // newFile.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void cameraPictureIsTurnedOnlyByItsOrientationTagAndUploads() throws Exception {
        PhotosaddActivity activity = open();
        takePicture(activity, picture(Bitmap.CompressFormat.JPEG, 6));   // tagged: turned by 90 degrees
        // Width 20 shows the 40 by 20 picture was turned.
        assertEquals(20, preview(activity).getWidth());

        byte[] jpeg = picture(Bitmap.CompressFormat.JPEG, 0);            // no tag: shown as it is
        // A second capture on the same screen replaces the preview and is the one uploaded.
        takePicture(activity, jpeg);
        assertEquals(40, preview(activity).getWidth());
        uploadAndExpect(activity, jpeg);
    }

    @Test
    public void aCameraPictureUploadsWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        // FileProvider's cached roots are cleared as PhotoseditTest does before each of its tests,
        // since this class has no such step of its own.
        new PhotoseditTest().forgetFileProviderRoots();
        ActivityController<PhotosaddActivity> controller = Robolectric.buildActivity(PhotosaddActivity.class).setup();
        controller.get().add_photo2(null);
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        byte[] jpeg = picture(Bitmap.CompressFormat.JPEG, 0);
        Files.write(controller.get().newFile.toPath(), jpeg);
        // recreate rebuilds the screen between capture and result, so the new instance must still
        // know newFile for the upload to find the picture.
        PhotosaddActivity activity = controller.recreate().get();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        uploadAndExpect(activity, jpeg);
    }

    @Test
    public void skipMovesOnAlsoWhenAnalyticsIsOff() {
        PhotosaddActivity activity = open();
        // res is swapped for a Resources that reports 0 for google_analytics_flag and delegates
        // every other integer, so skip runs with analytics off.
        Resources r = activity.res;
        activity.res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public int getInteger(int id) {
                return id == R.integer.google_analytics_flag ? 0 : super.getInteger(id);
            }
        };
        activity.skip(null);
        assertEquals(InfoaddActivity.class.getName(), MainActivityTest.startedClass(shadowOf(activity)));
    }

    @Test
    public void withoutAPictureUploadAndSkipMoveOnAndARefusedOrOfflineUploadStays() throws Exception {
        Gallery.picture = null;   // the gallery gives no file path
        PhotosaddActivity activity = open();
        pickFromGallery(activity);
        // A pick with no path shows the load error toast.
        assertEquals(activity.getString(R.string.Error_load_photo), ShadowToast.getTextOfLatestToast());

        // With no picture chosen, edit moves straight on to the questionnaire, just as skip does.
        activity.edit(null);
        assertEquals(InfoaddActivity.class.getName(), MainActivityTest.startedClass(shadowOf(activity)));
        activity.skip(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoaddActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("filter", -1));

        // Bytes that are not an image are picked and sent; the server's refusal comes back in the
        // error toast, nothing starts and no image URL is stored.
        Gallery.picture = write("not a picture".getBytes("UTF-8"));
        pickFromGallery(activity);
        activity.edit(null);
        TestSupport.waitFor(() -> !activity.pDialog.isShowing());
        assertEquals(activity.getString(R.string.error) + ": Файл не является изображением", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", TestSupport.prefs().getString("profile_image_s_url", ""));

        byte[] png = picture(Bitmap.CompressFormat.PNG, 0);
        Gallery.picture = write(png);
        // The active network is saved for restoring later; a null network makes the next screen
        // see no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PhotosaddActivity offline = open();
        pickFromGallery(offline);
        offline.edit(null);
        // Offline, edit must not even open the progress dialog; it shows the no-internet toast and
        // stays.
        assertEquals(false, offline.pDialog.isShowing());
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        // back online, the same screen uploads
        shadowOf(cm).setActiveNetworkInfo(online);
        uploadAndExpect(offline, png);
    }
}
