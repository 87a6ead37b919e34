/*
 * Shows the signed-in user's photos from a server and lets the user upload or delete them.
 * onCreate and delete_photo start a DownloadPageTask that posts a form and parses the XML reply
 * into parallel arrays, which photosedit_list turns into ListView rows. The gallery and camera
 * buttons (add_photo, add_photo2) pick or capture an image. onActivityResult then sets Add to 2 or
 * 1 and starts the task, whose downloadOneUrl sends a multipart upload instead while Add is
 * nonzero. After an upload, onPostExecute clears Add and starts a list request, so the screen
 * always ends on a fresh list. The background task and the UI thread pass results only through
 * shared fields.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PhotoseditActivity extends AppCompatActivity {
    SharedPreferences mSettings;
    /**
     * Read once from preferences in onCreate and sent with every list and upload request.
     */
    String session;
    Resources res;

    /**
     * Slot i of the parsed list is shown only when num[i] is 1. Every array holds 1000 slots, so
     * at most 1000 photos are listed; the parse replaces num with a fresh 1000-slot array.
     */
    int num[] = new int[1000];
    /**
     * Photo id for each slot, filled from the id element of a reply item.
     */
    int ids[] = new int[1000];
    String image_m_urls[] = new String[1000];
    String status_names[] = new String[1000];
    ListView listView_photosedit;
    /**
     * Text of the reply's message element, shown as a toast each time the list is rebuilt.
     */
    String XmlMessage = "";
    /**
     * Request mode read by downloadOneUrl and onPostExecute: 0 means list request, 1 means upload
     * the camera file newFile, and 2 means upload the gallery file at imageFile2.
     */
    int Add = 0;
    int XmlSum;
    /**
     * Grows with a leading comma per ticked photo, so ticking ids 5 and 9 gives ",5,9".
     */
    String delete_ids = "";
    /**
     * Stays empty until a list reply carries a session element; while empty, every finished task
     * sends the user to MainActivity.
     */
    String XmlSession = "";
    ProgressDialog pDialog;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    Intent intent_site;
    /**
     * Row list handed to the adapter; photosedit_list clears and refills it from the arrays.
     */
    ArrayList<Photoedit> photosedit = new ArrayList<>();
    PhotoseditListAdapter PhotoseditListAdapter;
    /**
     * Request code for the gallery picker; the camera uses 2.
     */
    private final int Pick_image = 1;
    /**
     * File path of the chosen image; an empty value stops the upload and sends the user to the
     * user list.
     */
    String imageFile2 = "";
    /**
     * Camera output file, uploaded when Add is 1; kept across recreation in onSaveInstanceState.
     */
    File newFile;
    Uri imageUri2;
    /**
     * Content Uri given to the camera app as its output target, read back when request code 2
     * returns.
     */
    Uri imageUploadUri;
    InputStream imageStream2;
    Bitmap selectedImage2;
    /**
     * 1 hides the ad banner, any other value shows it.
     */
    int premium = 0;
    /**
     * Upload reply kept as the list's string form, for example "[line1, line2]".
     */
    String XmlResponse="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photosedit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();
        setTitle(res.getString(R.string.Photos));

        // Analytics is touched only when the integer resource flag is 1.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }


        // A missing session entry yields an empty string, which is still sent as the session
        // field.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");
        premium = mSettings.getInt("premium", 0);


        // Not cancelable, so the user waits while an upload runs; onPostExecute hides it before
        // rebuilding the list.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        myConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connection only a toast is shown, and the list stays empty until delete_photo or
        // an upload reloads it.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test==1) {
                new DownloadPageTask().execute("https://beta.photo-service.example/api/user/photos");
            } else {
                new DownloadPageTask().execute("https://photo-service.example/api/user/photos");
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }

        Log.d("premium","="+premium);

        // Banner visibility is decided once per creation from the stored premium value.
        if (premium==1) findViewById(R.id.banner).setVisibility(View.GONE);
        else {
            Ads.showBanner(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 41 comes from the gallery prompt and 42 from the camera prompt, which asks for three
        // permissions.
        if (requestCode == 41) { if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) add_photo(null);  }
        // The camera is retried only when all three permissions come back granted, in the order
        // they were requested.
        if (requestCode == 42) { if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED) add_photo2(null);  }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Opens the gallery picker when storage read is granted; otherwise a dialog explains why and
     * asks, and a grant returns here through request code 41.
     */
    public void add_photo(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, Pick_image);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(res.getString(R.string.Get_Permissions)).setMessage(res.getString(R.string.Get_Permissions_Photos));
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast toast = Toast.makeText(PhotoseditActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(PhotoseditActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 41);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d("onActivityResult","+");
        // Request code 1 is the gallery pick and 2 is the camera capture started by add_photo2.
        switch(requestCode) {
            case Pick_image:
                if(resultCode == RESULT_OK){
                    try {
                        imageReturnedIntent.getData().getEncodedPath();
                        Uri selectedImage1 = imageReturnedIntent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Looks up the DATA column to turn the picked content Uri into a file
                        // path, because the upload sends a File built from that path.
                        Cursor cursor = managedQuery(selectedImage1, filePathColumn, null, null, null);
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        // A row without a path gives null, which the next line turns into an empty
                        // string.
                        imageFile2 = cursor.getString(columnIndex);
                        if (imageFile2 == null) imageFile2 = "";
                        Log.d("imageFile2",imageFile2);
                        imageStream2 = getContentResolver().openInputStream(selectedImage1);
                        selectedImage2 = BitmapFactory.decodeStream(imageStream2);
                        // An empty or missing path sends the user to the user list instead of
                        // uploading anything.
                        if (imageFile2.equals("")) {
                            intent_site = new Intent(PhotoseditActivity.this, UsersActivity.class);  intent_site.putExtra("sort", "date_vizit"); startActivity(intent_site);
                        } else {
                            // Mode 2 makes downloadOneUrl upload the file at imageFile2.
                            Add = 2;
                            pDialog.show();
                            // Refreshed here because onPostExecute checks this same field before
                            // starting the follow-up list request.
                            networkinfo = myConnMgr.getActiveNetworkInfo();
                            if (networkinfo != null && networkinfo.isConnected()) {
                                if (GlobalVars.test==1) {
                                    new DownloadPageTask().execute("https://beta.photo-service.example/api/user/photos/add");
                                } else {
                                    new DownloadPageTask().execute("https://photo-service.example/api/user/photos/add");
                                }
                            } else {
                                pDialog.hide();
                                Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                if(resultCode == RESULT_OK){
                    try {
                        Log.d("imageFile2", "s");
                        // imageUploadUri was set by add_photo2 or restored after recreation;
                        // opening it fails with FileNotFoundException if the camera wrote nothing
                        // there.
                        Uri selectedImage1 = imageUploadUri;  
                        imageStream2 = getContentResolver().openInputStream(imageUploadUri);
                        // The path part of the provider Uri is what gets checked; the camera
                        // upload itself sends newFile.
                        imageFile2 = selectedImage1.getPath();
                        Log.d("imageFile2", imageFile2);
                        if (imageFile2.equals("")) {
                            intent_site = new Intent(PhotoseditActivity.this, UsersActivity.class);  intent_site.putExtra("sort", "date_vizit"); startActivity(intent_site);
                        } else {
                            // Mode 1 uploads newFile, the file the camera wrote through the
                            // provider Uri.
                            Add = 1;
                            pDialog.show();
                            networkinfo = myConnMgr.getActiveNetworkInfo();
                            if (networkinfo != null && networkinfo.isConnected()) {
                                if (GlobalVars.test==1) {
                                    new DownloadPageTask().execute("https://beta.photo-service.example/api/user/photos/add");
                                } else {
                                    new DownloadPageTask().execute("https://photo-service.example/api/user/photos/add");
                                }
                            } else {
                                pDialog.hide();
                                Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file Uri and the file are saved so a camera result that arrives after the activity
        // is recreated can still find and upload the photo.
        outState.putParcelable("file_uri", imageUploadUri);
        outState.putSerializable("new_file", newFile);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target so the code 2 branch of onActivityResult has a Uri and a file
        // to upload.
        imageUploadUri = savedInstanceState.getParcelable("file_uri");
        newFile = (File) savedInstanceState.getSerializable("new_file");
    }
    public void delete_photo(View v) {
        // Ticked ids are collected from the adapter's current list (there is none before the
        // first list load). The list request sends them as delete_ids, and the refreshed list
        // comes back in the same reply.
        if (PhotoseditListAdapter != null) {
            for (Photoedit p : PhotoseditListAdapter.getBox()) {
                if (p.box) delete_ids += ","+p.id;
            }
        }
        // Reuses the list request path, so the reply both applies the deletions and repaints the
        // list.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test==1) {
                new DownloadPageTask().execute("https://beta.photo-service.example/api/user/photos");
            } else {
                new DownloadPageTask().execute("https://photo-service.example/api/user/photos");
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * Walks all 1000 slots and keeps only those with num set, passing the slot index as the row's
     * first value. A reply with three photo items fills slots 0 to 2 and gives three rows.
     */
    public void  photosedit_list () {
        photosedit.clear();
        for (int i = 0; i < ids.length; i++) {
            if (num[i] == 1) {
                photosedit.add(new Photoedit(i,
                        ids[i],
                        image_m_urls[i],
                        status_names[i],
                        false
                ));
            }
        }
        // A new adapter is built on each rebuild, so every row starts unticked.
        PhotoseditListAdapter = new PhotoseditListAdapter(this, photosedit);
        listView_photosedit = (ListView) findViewById(R.id.listView_photosedit);
        listView_photosedit.setAdapter(PhotoseditListAdapter);

        if (!XmlMessage.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), XmlMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * Results reach the UI thread through the activity's fields; the List result is always null.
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
            // An upload reply doesn't touch XmlSession, so after an upload this check uses the
            // session from the last list reply.
            if (XmlSession.equals("")) {
                intent_site = new Intent(PhotoseditActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1); startActivity(intent_site);
            } else {
                // Add is cleared before the follow-up task starts; otherwise that task would
                // upload the file again instead of loading the list.
                if (Add==1 || Add==2) {
                    Add = 0;
                    if (networkinfo != null && networkinfo.isConnected()) {
                        if (GlobalVars.test==1) {
                            new DownloadPageTask().execute("https://beta.photo-service.example/api/user/photos");
                        } else {
                            new DownloadPageTask().execute("https://photo-service.example/api/user/photos");
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // After an upload the dialog stays up until this list reply arrives.
                    if (pDialog.isShowing())
                        pDialog.hide();
                    photosedit_list ();
                }
            }
        }
    }
    /**
     * Sends either a multipart upload or a form-encoded list request depending on Add, and stores
     * everything it learns in fields instead of returning it.
     */
    private void downloadOneUrl(final String myurl) throws IOException, Exception {
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            // In upload mode the myurl argument is unused and the endpoint is chosen again from
            // GlobalVars.test.
            if (Add==1 || Add==2) {
                String charset = "UTF-8";
                String requestURL = "";
                if (GlobalVars.test==1) {
                    requestURL = "https://beta.photo-service.example/api/user/photos/add";
                } else {
                    requestURL = "https://photo-service.example/api/user/photos/add";
                }
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                multipart.addFormField("xml", "1");
                multipart.addFormField("gzip", "1");
                multipart.addFormField("addphoto", "1");
                multipart.addFormField("session", session);
                multipart.addFormField("lang", res.getString(R.string.language_key));
                // With an empty path the form fields are still sent but without a file part.
                if (!imageFile2.equals("")) {
                    if (Add==1)
                        multipart.addFilePart("file_param_1", newFile);
                    else if (Add==2)
                        multipart.addFilePart("file_param_1", new File(imageFile2));
                    Log.d("Add",""+Add);
                }

                // finish sends the request and returns the reply as a list of lines.
                List<String> response = multipart.finish();
                XmlResponse=String.valueOf(response);
                Log.d("response", response+"");
            } else  {
                URL url = new URL(myurl);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 100000 ms, that is 100 seconds.
                conn.setReadTimeout(100000);
                conn.setConnectTimeout(100000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Clearing num hides the rows from the previous reply; the other arrays keep old
                // values, but photosedit_list reads only slots flagged in num.
                num = new int[1000];
                String dataurl = "";
                // The body starts with "&". With one ticked id 5 it reads
                // "&xml=1&gzip=1&delete_ids=%2C5&session=...&lang=...", because URLEncoder encodes
                // the comma as %2C.
                dataurl += "&xml=" + 1;
                dataurl += "&gzip=" + 1;
                dataurl += "&delete_ids=" + URLEncoder.encode(delete_ids, "UTF-8");
                dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
                dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
                Log.d("dataurl",myurl);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(dataurl);
                wr.flush();
                int response = conn.getResponseCode();
                // Only a 200 reply is parsed; any other code leaves every field as it was.
                if (response == HttpURLConnection.HTTP_OK) {
                    Log.d("xml", "http_ok");
                    stream = conn.getInputStream();
                    InputSource inputSrc = new InputSource(stream);
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    // Selects every item element in document order, at any depth.
                    String expression = "//item";
                    NodeList result = (NodeList) xpath.evaluate(expression, inputSrc,
                            XPathConstants.NODESET);
                    int i_photos = 0;
                    if (result != null && result.getLength() > 0) {
                        Log.d("My", "obr");
                        int childCount = result.getLength();
                        // The first item holds sum, session and message; each following item is one photo
                        for (int j = 0; j < childCount; j++) {
                            Node node = result.item(j);
                            if (j==0) {
                                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                    // A non-numeric sum throws NumberFormatException, which
                                    // escapes the IOException catch and ends the parse.
                                    if ("sum".equals(child.getNodeName())) XmlSum = Integer.parseInt(child.getTextContent());
                                    if ("session".equals(child.getNodeName())) XmlSession = child.getTextContent();
                                    if ("message".equals(child.getNodeName())) XmlMessage = child.getTextContent();
                                }
                            } else {
                                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                    // Item j fills slot j-1, so item 1 goes to slot 0. The slot is
                                    // set only when an id child is seen, so image_m_url and
                                    // status_name must follow id inside an item or they land in
                                    // the previous slot. A 1001st photo item runs past the arrays
                                    // and ends the parse.
                                    if ("id".equals(child.getNodeName())) { i_photos = j - 1; num[i_photos] = 1; ids[i_photos] = Integer.parseInt(child.getTextContent()); }
                                    if ("image_m_url".equals(child.getNodeName())) image_m_urls[i_photos] = child.getTextContent();
                                    if ("status_name".equals(child.getNodeName())) status_names[i_photos] = child.getTextContent();
                                }
                            }
                        }
                    }
                } else {
                    String error = conn.getResponseMessage() + " . Error Code : " + response;
                }

                // Reached only when no exception was thrown; the finally block still closes the
                // stream.
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) stream.close();
        }
    }

    /**
     * Starts the camera only when storage read, storage write and camera are all granted;
     * otherwise a dialog asks, and a grant returns here through request code 42.
     */
    public void add_photo2(View v)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The images folder under the app's private files directory must match a path the
            // FileProvider exposes, or getUriForFile throws IllegalArgumentException.
            File imagePath = new File(getApplicationContext().getFilesDir(), "images");
            if (!imagePath.exists()) imagePath.mkdirs();
            // The file name is fixed, so each capture overwrites the previous one.
            newFile = new File(imagePath, "default_image.jpg");
            Uri contentUri = FileProvider.getUriForFile(this, "velrelin.ru.mydating_c4.provider", newFile);
            grantUriPermission("velrelin.ru.mydating_c4", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermission("velrelin.ru.mydating_c4", contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            imageUploadUri = contentUri;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            // On API 21 and lower the grant reaches the camera app only through ClipData plus
            // these flags on the intent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.setClipData(ClipData.newRawUri(" ", contentUri));
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Request code 2 routes the result to the camera branch of onActivityResult.
            startActivityForResult(cameraIntent, 2);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(res.getString(R.string.Get_Permissions)).setMessage(res.getString(R.string.Get_Permissions_Photos));
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast toast = Toast.makeText(PhotoseditActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(PhotoseditActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 42);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }
}
