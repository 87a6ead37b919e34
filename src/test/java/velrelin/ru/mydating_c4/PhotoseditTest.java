/*
 * Robolectric tests of the photo editing screen: uploads from gallery and camera, deleting ticked
 * photos, a capture result reaching a recreated screen, a pick without a file path, the
 * three-permission camera request, and the premium and offline cases. Before each test
 * FileProvider's static root cache is cleared by reflection; PhotosaddTest calls the same method.
 * open stores a session and waits for the list adapter, shoot plays the camera by writing a small
 * PNG to newFile and returns the capture intent so the caller decides when and to which instance
 * its result goes, and status reads a row's status label from the adapter.
 */
package velrelin.ru.mydating_c4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoseditTest {
    /**
     * The order matters: the permission request is compared with this array element by element.
     */
    static final String[] CAMERA_PERMISSIONS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA};
    /**
     * Short names for the grant results handed to onRequestPermissionsResult.
     */
    static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

    /** FileProvider keeps the roots it found in a static map, but each test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field reached by reflection; once cleared, the next
        // getUriForFile resolves its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static PhotoseditActivity open(String session) throws Exception {
        TestSupport.storeSession(session);
        PhotoseditActivity a = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        TestSupport.waitFor(() -> a.PhotoseditListAdapter != null);
        return a;
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_PERMISSIONS);
    }

    /** Takes the camera's part: writes a picture to the place the app asked for. */
    static Intent shoot(PhotoseditActivity a) throws Exception {
        a.add_photo2(null);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture must target the screen's imageUploadUri.
        assertEquals(a.imageUploadUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A real 6 by 6 PNG is written into newFile so the upload has an image to send.
        ImageIO.write(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", a.newFile);
        return camera;
    }

    static String status(PhotoseditActivity a, int row) {
        // Builds a fresh row view from the adapter instead of reading the ListView's children, so
        // no layout pass is needed.
        View v = a.PhotoseditListAdapter.getView(row, null, a.listView_photosedit);
        return ((TextView) v.findViewById(R.id.textView_photosedit_status_name)).getText().toString();
    }

    @Test
    public void uploadsFromGalleryAndCameraAndDeletesTickedPhotos() throws Exception {
        grantAll();
        PhotoseditActivity a = open(TestSupport.signUp("Фаина", 2));
        assertEquals(0, a.photosedit.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.banner).getVisibility());

        a.add_photo(null);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ProfileTest.Gallery.picture("a.png")));
        // The first uploaded photo is labelled as the main photo and the second as a plain photo.
        TestSupport.waitFor(() -> a.photosedit.size() == 1 && !a.pDialog.isShowing());
        assertEquals("Главное фото", status(a, 0));

        shadowOf(a).receiveResult(shoot(a), Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> a.photosedit.size() == 2 && !a.pDialog.isShowing());
        assertEquals("Фото", status(a, 1));
        // The second photo's id is kept to prove that deleting the ticked first photo leaves
        // exactly this one.
        int kept = a.photosedit.get(1).id;

        // Clicking the row's checkbox ticks photo 0 for delete_photo.
        a.PhotoseditListAdapter.getView(0, null, a.listView_photosedit)
                .findViewById(R.id.checkBox_photosedit_row).performClick();
        a.delete_photo(null);
        TestSupport.waitFor(() -> a.photosedit.size() == 1);
        assertEquals(kept, a.photosedit.get(0).id);
        // Once the main photo is gone, the remaining one becomes the main photo.
        assertEquals("Главное фото", status(a, 0));
    }

    @Test
    public void aCameraPhotoUploadsWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        grantAll();
        TestSupport.storeSession(TestSupport.signUp("Фаина", 2));
        ActivityController<PhotoseditActivity> controller = Robolectric.buildActivity(PhotoseditActivity.class).setup();
        Intent camera = shoot(controller.get());
        // The capture was started by the old instance; its result goes to the recreated one, which
        // must still know where the picture was written.
        PhotoseditActivity a = controller.recreate().get();
        TestSupport.waitFor(() -> a.PhotoseditListAdapter != null);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> !a.pDialog.isShowing());
        assertEquals(1, a.photosedit.size());
    }

    /** A gallery whose pictures have no file path (MediaStore's DATA column is empty). */
    public static class PathlessGallery extends ProfileTest.Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // One row with a null DATA value, whatever the uri.
            cursor.addRow(new Object[]{null});
            return cursor;
        }
    }

    @Test
    public void aPictureWithoutAPathAndADeleteBeforeAnyListDoNotCrash() throws Exception {
        grantAll();
        PhotoseditActivity a = open("seed-daria");
        // Registered under its own authority so the picked uri reaches only this provider.
        Robolectric.setupContentProvider(PathlessGallery.class, "pathless.test");
        a.add_photo(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pathless.test/c.png")));
        assertEquals(UsersActivity.class.getName(), MainActivityTest.startedClass(shadowOf(a)));   // as with an empty path

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);   // so no list is ever loaded
        PhotoseditActivity b = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        // Reset so only a toast raised by delete_photo counts.
        ShadowToast.reset();
        // Deleting before any list has loaded must not crash and shows the no-internet toast.
        b.delete_photo(null);
        assertEquals(b.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraWaitsForAllThreePermissions() throws Exception {
        PhotoseditActivity a = open("seed-daria");
        ShadowActivity shadow = shadowOf(a);
        // Without the permissions, add_photo2 starts nothing and first shows a dialog whose
        // positive button leads to the permission request.
        a.add_photo2(null);
        assertNull(shadow.getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Drains whatever was started during the dialog step so the later checks see only what the
        // permission results start.
        shadow.getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Request code 42 must match the code passed back to onRequestPermissionsResult below.
        assertEquals(42, request.requestCode);
        assertArrayEquals(CAMERA_PERMISSIONS, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // With the camera denied the capture must not start, even though both storage permissions
        // are granted.
        a.onRequestPermissionsResult(42, CAMERA_PERMISSIONS, new int[]{G, G, D});
        assertNull(shadow.getNextStartedActivity());

        grantAll();
        // Only with all three granted does the result start the capture intent.
        a.onRequestPermissionsResult(42, CAMERA_PERMISSIONS, new int[]{G, G, G});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void premiumHidesTheBannerAndNoNetworkTakesTheProgressDialogDown() throws Exception {
        // premium 1 is stored before the screen opens, so the banner must be hidden.
        TestSupport.prefs().edit().putInt("premium", 1).commit();
        PhotoseditActivity a = open("seed-daria");
        assertEquals(View.GONE, a.findViewById(R.id.banner).getVisibility());

        grantAll();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped before b is built, so each upload attempt below meets no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        PhotoseditActivity b = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        String noInternet = b.getString(R.string.no_internet);
        b.add_photo(null);
        // Reset after add_photo, so a toast from opening the screen or picking does not count.
        ShadowToast.reset();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(ProfileTest.Gallery.picture("b.png")));
        // Offline, the gallery result leaves the progress dialog closed and shows the no-internet
        // toast; the camera path below is checked the same way.
        assertFalse(b.pDialog.isShowing());
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        shadowOf(b).receiveResult(shoot(b), Activity.RESULT_OK, null);
        assertFalse(b.pDialog.isShowing());
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
    }
}
