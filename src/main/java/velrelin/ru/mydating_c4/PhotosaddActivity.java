/*
 * Lets the user pick a profile photo from the gallery or take one with the camera, shows a
 * preview, and uploads it as a multipart form before moving on to InfoaddActivity. add_photo and
 * add_photo2 check permissions, ask for them through a dialog and retry from
 * onRequestPermissionsResult. They then start a picker or camera activity whose result
 * onActivityResult decodes into the preview and records in Add, imageFile2 and newFile. edit()
 * starts DownloadPageTask: its background step fills the shared XmlResponse field, and
 * onPostExecute parses it, stores the returned image URLs in SharedPreferences and continues to
 * the next screen. A photo must be chosen before edit(), otherwise edit() goes straight to
 * InfoaddActivity.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotosaddActivity extends AppCompatActivity {
    /**
     * Source of the chosen photo: 0 while none has been chosen, 1 after a camera shot, 2 after a
     * gallery pick. downloadOneUrl uses it to decide between sending newFile and a File built from
     * imageFile2.
     */
    int Add=0;
    /**
     * Emptied and filled by downloadOneUrl on the background thread and parsed in onPostExecute.
     * It stays empty if the request threw, so no error or ok value is found.
     */
    String XmlResponse="";
    Tracker mTracker;
    ImageView imageView_signup;
    InputStream imageStream2;
    Bitmap selectedImage2;
    private final int Pick_image = 1;
    /**
     * Path of the chosen photo, or empty while nothing is chosen or the gallery path could not be
     * resolved; edit() and downloadOneUrl treat the empty string as no photo.
     */
    String imageFile2="";
    Uri imageUri2, imageUploadUri;
    /**
     * Target file of the last camera capture in the app's internal images folder; the upload sends
     * this file when Add is 1.
     */
    File newFile;
    SharedPreferences mSettings;
    /**
     * Session value read from preferences in onCreate and sent as a form field; it is the empty
     * string when nothing is stored under that key.
     */
    String session;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    ProgressDialog pDialog;
    Intent intent_site;
    Resources res;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_photosadd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();
        setTitle(res.getString(R.string.Add_photo));

        // mTracker is assigned only under this flag, and every send in this class checks the same
        // flag first, so the tracker is never used while it is null.
        if(res.getInteger(R.integer.google_analytics_flag)==1) {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication)getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        if(res.getInteger(R.integer.google_analytics_flag)==1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("stat")
                    .setAction("stat")
                    .setLabel("photosadd")
                    .build());
        }

        // Built once here and shown by edit() while the upload runs. Because it cannot be
        // cancelled, the user cannot press again until onPostExecute or the no-network branch
        // hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);//Заблокировать экран

        imageView_signup = (ImageView) findViewById(R.id.imageView_signup);

        // Network state is read here and again in edit(), at the moment of upload.
        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        session=mSettings.getString("session", "");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.


        return super.onOptionsItemSelected(item);
    }





    /**
     * Opens the system image picker once read access to external storage is granted; the gallery
     * path resolved in onActivityResult is later read from disk as a File. Without that access, an
     * explanation dialog comes first and the request uses code 41, which
     * onRequestPermissionsResult matches to call this method again.
     */
    public void add_photo(View view) {
        // Проверяем разрешение
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);



        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Pick_image);//Открываем стандартную программу открытия изображений
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.Get_Permissions)).setMessage(res.getString(R.string.Get_Permissions_Photos))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            Toast.makeText(PhotosaddActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Запрашиваем разрешение
                            ActivityCompat.requestPermissions(PhotosaddActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    41);


                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }


    /**
     * Starts the same image picker with request code Pick_image but without checking storage
     * permission first.
     */
    public void add_photo111(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);



        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Pick_image);//Открываем стандартную программу открытия изображений
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.d("resultCode",""+resultCode);
        Log.d("requestCode",""+requestCode);
        // Request code Pick_image (1) comes from the gallery picker and code 2 from the camera; a
        // cancelled result leaves Add and imageFile2 as they were.
        switch(requestCode) {
            case Pick_image:
                if(resultCode == RESULT_OK){

                    Add=2;//Была открыта галлерея

                    try {

                         //Из этой переменной мы получаем значение пути к изображению в телефоне
                        String imageFile=imageReturnedIntent.getData().getEncodedPath();
                            imageFile2=imageFile;
                        Uri imageUri = imageReturnedIntent.getData();
                        imageUri2=imageUri;
                        String[] projection = { MediaStore.Images.Media.DATA };
                        // The MediaStore DATA column turns the content URI into a file system
                        // path, which downloadOneUrl needs to build a File for the upload.
                        Cursor cursor = managedQuery(imageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imageFile2 = cursor.getString(column_index);



                        // A missing path resets imageFile2 to empty, so edit() will then act as if
                        // no photo was picked.
                        if(imageReturnedIntent.getData().getEncodedPath()==null ||imageFile2==null) {
                            imageFile2 = "";
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Error_load_photo), Toast.LENGTH_LONG).show();

                        }
                        else {
                            Log.d("imageFile2",imageFile2);
                            InputStream imageStream = getContentResolver().openInputStream(imageUri);
                            imageStream2 = imageStream;





                            // Определяю коэффициент уменьшения
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // A bounds-only decode reads the image size into options without
                            // allocating pixels. It opens a fresh stream because decoding consumes
                            // a stream, which leaves imageStream unread for the real decode below.
                            BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);

                            int size=GlobalVars.calculateInSampleSize(options, 20, 20);
                            Log.d("size","="+size);
                            // Коэффициент уменьшения для размера 200 x 200

                            options.inSampleSize = GlobalVars.calculateInSampleSize(options, 200, 200);

                            // Теперь декодирую изображение
                            options.inJustDecodeBounds = false;

                            Log.d("imageStream",""+imageStream);
                            // Decodes with the sample size computed for a 200 x 200 target, so
                            // large gallery photos are scaled down by that factor; for example, a
                            // sample size of 4 turns a 4000 x 3000 photo into about 1000 x 750
                            // pixels.
                            Bitmap selectedImage = BitmapFactory.decodeStream(imageStream, null, options);
                            Log.d("selectedImage",""+selectedImage);
                            selectedImage2=selectedImage;
                            imageView_signup.setImageBitmap(selectedImage);
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }




                }
                break;
            // Camera result: the photo was written to imageUploadUri (the file newFile), both of
            // which onRestoreInstanceState restores if the activity was recreated while the camera
            // app was open.
            case 2:// Пользователь сделал фото
                if (resultCode == RESULT_OK ) {

                    Add=1;//Была открыта камера

                    try {
                        // imageFile2 gets the URI path only so that it is non-empty; the upload
                        // itself sends newFile because Add is 1.
                        Uri imageUri = imageUploadUri;
                        imageFile2=imageUri.getPath();



                        // The EXIF rotation is applied so the preview shows the photo upright. For
                        // example, ORIENTATION_ROTATE_90 rotates the bitmap by 90 degrees; -1 (no
                        // orientation) leaves it as it is.
                        float f=getExifAngle(PhotosaddActivity.this,imageUploadUri);
                        Log.d("float",""+f);
                        Matrix matrix = new Matrix();
                        if (f > 0)
                            matrix.postRotate(f);




                        InputStream imageStream = getContentResolver().openInputStream(imageUploadUri);
                        imageStream2=imageStream;
                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        // The full-size camera image is decoded without sampling and then copied
                        // through the rotation matrix. When there is no rotation the matrix is the
                        // identity, and the pixels keep their orientation.
                        selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true);
                        selectedImage2=selectedImage;
                        imageView_signup.setImageBitmap(selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    /**
     * Maps the EXIF orientation tag to an angle in degrees: NORMAL gives 0, and ROTATE_90,
     * ROTATE_180 and ROTATE_270 give 90, 180 and 270. Any other tag value, such as a mirrored
     * orientation or UNDEFINED, returns -1, and so do a null ExifInterface and a caught exception.
     * The caller rotates only for values above 0, so -1 acts like 0.
     */
    public float getExifAngle(Context context, Uri uri) {
        float result = -1;
        try {
            ExifInterface exifInterface = getExifInterface(context, uri);
            if (exifInterface != null) {
                int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (tag) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        result = 0f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180f;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270f;
                        break;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Nullable
    public ExifInterface getExifInterface(Context context, Uri uri) {
        try {
            String path = uri.toString();
            if (path.startsWith("file://")) {
                return new ExifInterface(path);
            }

            if (Build.VERSION.SDK_INT >= 24) {
                if (path.startsWith("content://")) {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    return new ExifInterface(inputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putParcelable("file_uri", imageUploadUri);
        outState.putSerializable("new_file", newFile);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        imageUploadUri  = savedInstanceState.getParcelable("file_uri");
        newFile = (File) savedInstanceState.getSerializable("new_file");
    }

    /**
     * Leaves without a photo: it logs a skip event when analytics is on and opens InfoaddActivity
     * with filter 0, the same screen and extra used after a successful upload.
     */
    public void skip(View view) {
        if(res.getInteger(R.integer.google_analytics_flag)==1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("category1")
                    .setAction("action1")
                    .setLabel("skip")
                    .build());
        }
        intent_site = new Intent(this, InfoaddActivity.class);
        intent_site.putExtra("filter", 0);
        startActivity(intent_site);
    }

    /**
     * With no photo chosen it moves on like skip, but without an analytics event. Otherwise it
     * shows the progress dialog, checks connectivity at this moment instead of using the value
     * read in onCreate, and starts one DownloadPageTask; GlobalVars.test set to 1 selects the beta
     * host.
     */
    public void edit(View view) throws IOException {
//Запускаем отправку фото на сервер



        if(imageFile2.equals("")) {
            //Если файл не взят
            intent_site = new Intent(this, InfoaddActivity.class);
            intent_site.putExtra("filter", 0);
            startActivity(intent_site);
        }
        else {

            if (!pDialog.isShowing())
                pDialog.show();

            networkinfo = myConnMgr.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isConnected()) {
                if(GlobalVars.test==1) {
                    new DownloadPageTask().execute("https://beta.service-host.example/api/dating/edit");
                }
                else {
                    new DownloadPageTask().execute("https://service-host.example/api/dating/edit");
                }
            } else {
                pDialog.hide();
                Toast.makeText(this.getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

            }


        }
    }

    /**
     * Runs the upload off the main thread and handles the reply on it; results travel through the
     * shared XmlResponse field rather than through the returned list, which is null.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(List<String> result) {
            // Each tag is pulled out with a greedy regex, and the last match for each pattern
            // wins. Dot does not cross line breaks, so a tag pair must lie on one line, and two
            // pairs on one line match from the first opening tag to the last closing tag. For
            // example, <error>ok</error> gives value ok; with no match value stays empty.
            Pattern pat = Pattern.compile("<error>(.*)</error>");
            String value ="";

            Matcher matcher = pat.matcher(XmlResponse);
            while (matcher.find()) {
                value = matcher.group().replaceAll("<error>", "").replaceAll("</error>", "");
            }

            Pattern pat_photo = Pattern.compile("<image_s_url>(.*)</image_s_url>");
            String value_photo ="";
            Matcher matcher_photo = pat_photo.matcher(XmlResponse);
            while (matcher_photo.find()) {
                value_photo = matcher_photo.group().replaceAll("<image_s_url>", "").replaceAll("</image_s_url>", "");
            }

            Pattern pat_photo_b = Pattern.compile("<image_b_url>(.*)</image_b_url>");
            String value_photo_b ="";
            Matcher matcher_photo_b = pat_photo_b.matcher(XmlResponse);
            while (matcher_photo_b.find()) {
                value_photo_b = matcher_photo_b.group().replaceAll("<image_b_url>", "").replaceAll("</image_b_url>", "");
            }


            if (pDialog.isShowing()){
                pDialog.hide();
            }
            Log.d("Response",XmlResponse);
            // Only the exact text ok counts as success; any other value, including the empty one
            // left by a failed request, keeps the user on this screen with that value in the
            // toast.
            if (!value.equals("ok")) {
                Toast.makeText(PhotosaddActivity.this, res.getString(R.string.error) + ": " + value, Toast.LENGTH_SHORT).show();
            } else {



                // Each URL is saved only when the response carried it, so a missing tag does not
                // overwrite a stored profile image URL.
                SharedPreferences.Editor editor = mSettings.edit();
                if(!value_photo.equals(""))
                {
                    editor.putString("profile_image_s_url", value_photo);
                }
                if(!value_photo_b.equals(""))
                {
                    editor.putString("profile_image_b_url", value_photo_b);
                }
                editor.apply();





                Toast.makeText(PhotosaddActivity.this, res.getString(R.string.data_save), Toast.LENGTH_SHORT).show();
                Log.d("Photoadd", "ok");
                intent_site = new Intent(PhotosaddActivity.this, InfoaddActivity.class);
                intent_site.putExtra("filter", 0);
                startActivity(intent_site);
            }
        }
    }

    //Функция отправки данных на сервер
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;

        //Из текстовых значений надо составить блок
        String charset = "UTF-8";
        // Cleared first so a reply from an earlier attempt cannot be parsed again if this request
        // fails.
        XmlResponse="";
        String requestURL;
        if(GlobalVars.test==1) {
            requestURL = "https://beta.service-host.example/api/dating/edit";
        }
        else
        {
            requestURL = "https://service-host.example/api/dating/edit";
        }


        try {
            MultipartUtility multipart = new MultipartUtility(requestURL, charset);
            // Every request carries these form fields: the flags xml, gzip and addphoto set to 1,
            // plus the stored session and the language key from resources.
            multipart.addFormField("xml", "1");
            multipart.addFormField("gzip", "1");
            multipart.addFormField("addphoto", "1");
            multipart.addFormField("session",session);
            multipart.addFormField("lang",res.getString(R.string.language_key));

            // The file part is added only for a known source: Add 1 sends the camera file newFile
            // and Add 2 a File built from the gallery path. With Add 0 the request carries only
            // the form fields.
            if (!imageFile2.equals("")) {

                if(Add==1)
                {
                    multipart.addFilePart("file_param_1",newFile);
                }
                else
                {
                if(Add==2)
                {
                    File file=new File(imageFile2);
                    multipart.addFilePart("file_param_1",file);
                }

                }
                Log.d("Add",""+Add);
            }

            // The reply comes back as a list of strings and is stored as the list's string form
            // for onPostExecute to search.
            List<String> response = multipart.finish();

            XmlResponse=String.valueOf(response);

            Log.d("response", ""+response);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    //Обычная камера

    public void add_photo2(View v) {
        //Заставляем открыться камеру

        // Проверяем разрешения
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            // The camera starts only when read, write and camera permissions are all granted;
            // otherwise a dialog explains and all three are requested with code 42. The camera
            // writes straight into images/default_image.jpg under the app's internal files
            // directory, exposed through FileProvider; because the name is fixed, each new shot
            // replaces the previous file.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

//Чтобы фото размещалось в нужном каталоге приложения и открывалось
            File folder = new File(getApplicationContext().getFilesDir(), "images");
            // Created on first use so the camera app has a directory to write the photo into.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            newFile = new File(folder, "default_image.jpg");

            // getUriForFile needs this authority to name a FileProvider whose configured paths
            // cover the images folder.
            Uri uri1=FileProvider.getUriForFile(
                    PhotosaddActivity.this,
                    "velrelin.ru.mydating_c4.provider",
                    newFile);


            grantUriPermission(
                    "velrelin.ru.mydating_c4", uri1,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermission(
                    "velrelin.ru.mydating_c4", uri1,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Stored before launch so onActivityResult and onSaveInstanceState can find the output
            // location.
            imageUploadUri=uri1;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri1);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri1);
            // On Lollipop and older, the URI is also attached as ClipData with read and write
            // grant flags so the camera app gets access to write the photo.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.setClipData(ClipData.newRawUri(" ", uri1));
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }





            startActivityForResult(cameraIntent, 2);

        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.Get_Permissions)).setMessage(res.getString(R.string.Get_Permissions_Photos))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            Toast.makeText(PhotosaddActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // Запрашиваем разрешение
                            ActivityCompat.requestPermissions(PhotosaddActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                                    42);


                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }

    }


    //Обычная камера
    public void add_photo22(View v) {
        //Заставляем открыться камеру
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Launches the camera with request code 2 without permission checks or EXTRA_OUTPUT; its
        // result goes through the camera branch of onActivityResult, which reads the location held
        // in imageUploadUri.
        startActivityForResult(cameraIntent, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial or an empty result array ends here without a message.
        if (requestCode == 41) {
            // Если разрешение получено, повторяем выбор фото

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                add_photo(null);

            }
        }
        // All three grants must be present in the order they were requested; any denial leaves the
        // camera closed without a message.
        if (requestCode == 42) {
            // Если все три разрешения получены, повторяем съёмку

            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                add_photo2(null);

            }
        }

        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
