/*
 * Shows and edits the signed-in user's profile: on start it reads cached values from the
 * APP_PREFERENCES store, then, when a network is connected, asks the server for the user's data
 * and fills the form with the reply. One private DownloadPageTask serves both requests, and
 * downloadOneUrl tells them apart by whether the URL contains api/dating/edit: an edit posts the
 * form as multipart, and a fetch sends a urlencoded POST and parses XML. Results pass from the
 * worker thread to onPostExecute through the Xml* fields. A successful fetch sets XmlResponse to
 * the marker get_data, so any reply without that marker is treated as an edit result. The birthday
 * lives in mYear, mMonth and mDay, which are set from preferences, the date picker or fetched data
 * and rendered by updateDisplay.
 */
package velrelin.ru.mydating_c4;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the DatePickerFragment listener so a picked date comes back through onDatePicked.
 */
public class ProfileActivity extends AppCompatActivity
        implements DatePickerFragment.DatePickedListener {
    Intent intent_site;
    ImageView imageView_profile;
    EditText editText_profile_name, editText_profile_email,editText_profile_password;
    RadioButton radioButton1profile, radioButton2profile; TextView textView_profile_birthday;
    /**
     * Session token read from preferences in onCreate and sent with both the fetch and the edit
     * request; an empty string is sent when none is stored.
     */
    String session = "";
    String imageFile2 = "";
    Bitmap selectedImage2;
    InputStream imageStream2;
    Uri imageUri2;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    int sex_id;
    Resources res;
    /**
     * Birthday parts. mMonth is 1-based (January is 1), unlike Calendar.MONTH. All three start
     * from the stored profile_birthday_* values, which default to 0.
     */
    private int mYear, mMonth, mDay;
    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    private final int Pick_image = 1;
    /**
     * Written by downloadOneUrl on the worker thread and read by onPostExecute afterwards.
     * XmlResponse tells the two request kinds apart. The other fields change only when a fetched
     * item carries the matching tag, so an absent tag keeps the previous value.
     */
    String XmlSession = "";
    String XmlError = "";
    String XmlResponse = "";
    String Xml_name = "";
    String Xml_email = "";
    String Xml_birthday = "";
    String Xml_city_name = "";
    int Xml_sex_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.app_name);

        res = getResources();
        // Screen tracking runs only when the google_analytics_flag resource is 1.
        if (res.getInteger(R.integer.google_analytics_flag)==1){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        myConnMgr = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is captured once here; edit checks this same snapshot instead of
        // querying again.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");
        String profile_name = mSettings.getString("profile_name", "");
        String profile_email = mSettings.getString("profile_email", "");
        int profile_sex_id = mSettings.getInt("profile_sex_id", 0);
        int profile_birthday_d = mSettings.getInt("profile_birthday_d", 0);
        int profile_birthday_m = mSettings.getInt("profile_birthday_m", 0);
        int profile_birthday_y = mSettings.getInt("profile_birthday_y", 0);

        editText_profile_name = (EditText) findViewById(R.id.editText_profile_name);
        editText_profile_email = (EditText) findViewById(R.id.editText_profile_email);
        editText_profile_password = (EditText) findViewById(R.id.editText_profile_password);
        radioButton1profile = (RadioButton) findViewById(R.id.radioButton1profile);
        radioButton2profile = (RadioButton) findViewById(R.id.radioButton2profile);
        RadioGroup radioGroup_profile = (RadioGroup) findViewById(R.id.radioGroup_profile);
        // Because both buttons start unchecked, a fetched sex_id other than 1 or 2 leaves them
        // that way, and an edit then sends sex_id 0.
        radioGroup_profile.clearCheck();
        textView_profile_birthday = (TextView) findViewById(R.id.textView_profile_birthday);
        imageView_profile = (ImageView) findViewById(R.id.imageView_profile);

        final Calendar c = Calendar.getInstance();
        // These seed the birthday, but nothing is shown until updateDisplay runs after a fetch or
        // a date pick.
        mYear = profile_birthday_y;
        mMonth = profile_birthday_m;
        mDay = profile_birthday_d;

        if (networkinfo != null && networkinfo.isConnected()) {

            // GlobalVars.test equal to 1 selects the beta host; edit and downloadOneUrl repeat the
            // same choice.
            if(GlobalVars.test==1) {new DownloadPageTask().execute("https://beta.service.example/api/get/user_data");}
            else{new DownloadPageTask().execute("https://service.example/api/get/user_data");}

        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public void onLabelClick(View v) {
        DialogFragment dateFragment = new DatePickerFragment();
        // The picker reports back through onDatePicked because this activity implements its
        // listener.
        dateFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDatePicked(Calendar date) {
        mYear = date.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 keeps mMonth 1-based: a date in March gives 2
        // + 1 = 3.
        mMonth = date.get(Calendar.MONTH) + 1;
        mDay = date.get(Calendar.DAY_OF_MONTH);
        updateDisplay();
    }

    public void updateDisplay() {
        // Builds day.month.year without zero padding, for example 5.3.1990. The edit request sends
        // this same text as date_birthday.
        textView_profile_birthday.setText(
                new StringBuilder()
                        .append(mDay).append(".")
                        .append(mMonth).append(".")
                        .append(mYear));
    }

    public void add_photo(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Pick_image);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the Pick_image request is handled, and only when the user completed the pick.
        switch (requestCode) {
            case Pick_image:
                if (resultCode == RESULT_OK) {
                    try {
                        // imageFile2 starts as the URI's encoded path and is replaced below by a
                        // filesystem path when the media store supplies one.
                        String imageFile = imageReturnedIntent.getData().getEncodedPath();
                        imageFile2 = imageFile;
                        final Uri imageUri = imageReturnedIntent.getData();
                        imageUri2 = imageUri;
                        //получаем путь к выбранному изображению
                        String[] projection = {MediaStore.Images.Media.DATA};
                        // The DATA column gives a filesystem path for MediaStore images. A provider
                        // without one (no cursor, no such column, no row or a null path) leaves
                        // imageFile2 as the URI's path.
                        Cursor cursor = managedQuery(imageUri, projection, null, null, null);
                        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index >= 0 && cursor.moveToFirst() && cursor.getString(column_index) != null) {
                            imageFile2 = cursor.getString(column_index);
                        }
                        Log.d("imageFile2", imageFile2);

                        // The stream is opened from the same URI and decoded whole into a bitmap,
                        // which is shown and kept in selectedImage2.
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        imageStream2 = imageStream;
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        selectedImage2 = selectedImage;
                        imageView_profile.setImageBitmap(selectedImage);
                        imageView_profile.setMaxWidth(65);
                        imageView_profile.setMaxHeight(65);
                    } catch (FileNotFoundException e) {
                        // Reached when the content resolver cannot open the URI; the view keeps
                        // its previous image.
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first four targets return true. The later branches start their activity and then
        // still fall through to super.onOptionsItemSelected.
        int id = item.getItemId();

        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, LentaupActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_getup) {
            intent_site = new Intent(this, UpActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("sort", "date_vizit");
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_notice) {
            intent_site = new Intent(this, NoticesActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_settings) {
            intent_site = new Intent(this, SettingsActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_vip) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_support) {
            intent_site = new Intent(this, SupportActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_menusettings) {
            intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }
        // Favorites, ignore list and guests all open UsersActivity and are told apart by which
        // integer extra is set to 1.
        if (id == R.id.action_favorites) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("favorite", 1);
            startActivity(intent_site);
        }
        if (id == R.id.action_ignore) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("ignore",1);
            startActivity(intent_site);
        }
        if (id == R.id.action_guests) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("guests",1);
            startActivity(intent_site);
        }


        return super.onOptionsItemSelected(item);
    }

    // присвоение данных
    public void edit(View view) throws IOException {
        // Starts the same task as onCreate. The edit URL is what makes downloadOneUrl send the
        // form instead of fetching data.
        if (networkinfo != null && networkinfo.isConnected()) {
            if(GlobalVars.test==1) {new DownloadPageTask().execute("https://beta.service.example/api/dating/edit");
            }else{new DownloadPageTask().execute("https://service.example/api/dating/edit");}
        } else {Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Runs downloadOneUrl off the UI thread and applies its outcome on the UI thread.
     * doInBackground always returns null, so outcomes travel only through the activity's Xml*
     * fields.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Any exception is printed and clears XmlResponse, so onPostExecute shows an error
                // instead of filling the form from fields a failed request left behind.
                downloadOneUrl(urls[0]); //скачаем данные
            } catch (Exception e) {e.printStackTrace(); XmlResponse = "";}
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // Only a fetch whose XML parsed successfully sets get_data. Edit replies take the
            // first branch, and so does any reply cleared to empty, which then shows the error
            // toast with an empty message.
            boolean post = !XmlResponse.contains("get_data");
            if (post) {
                // The dot does not match line breaks, and each later match overwrites value, so
                // value ends as the last match with its error tags removed. For a reply containing
                // <error>ok</error>, value becomes ok. With no match it stays empty.
                Pattern pat = Pattern.compile("<error>(.*)</error>"); String value = "";
                Matcher matcher = pat.matcher(XmlResponse);
                while (matcher.find()) {value = matcher.group();
                    value = value.replaceAll("<error>",""); value = value.replaceAll("</error>","");}
                    Pattern pat_photo = Pattern.compile("<image_s_url>(.*)</image_s_url>");
                    Matcher matcher_photo = pat_photo.matcher(XmlResponse);
                    while (matcher_photo.find()) {String value_photo = matcher_photo.group();
                        value_photo = value_photo.replaceAll("<image_s_url>",""); value_photo.replaceAll("</image_s_url>","");}
                        pat_photo = Pattern.compile("<image_b_url>(.*)</image_b_url>");
                        matcher_photo = pat_photo.matcher(XmlResponse);
                        while (matcher_photo.find()) {String value_photo = matcher_photo.group();
                        value_photo = value_photo.replaceAll("<image_b_url>",""); value_photo.replaceAll("</image_b_url>","");}
                        Log.d("Response", XmlResponse);
                                // Only the exact text ok counts as success; anything else,
                                // including an empty value, is shown after the error string.
                                if (!value.equals("ok")) {
                        Toast.makeText(ProfileActivity.this, res.getString(R.string.error)+": "+value,
                                Toast.LENGTH_SHORT).show();
                        } else {
                                    final SharedPreferences.Editor editor = mSettings.edit();
                                    editor.apply();
                        Toast.makeText(ProfileActivity.this, res.getString(R.string.data_save),
                                Toast.LENGTH_SHORT).show();
                        Log.d("Edit","ok");
                                }

                      } else {
                            // XmlSession is still empty when no fetched item has supplied a
                            // session tag. MainActivity is then opened with mainpage set to 1, and
                            // the code below still runs and fills the form.
                            if (XmlSession.equals("")) {intent_site = new Intent(ProfileActivity.this, MainActivity.class);
                            intent_site.putExtra("mainpage",1);startActivity(intent_site);}

                            editText_profile_name.setText(Xml_name);
                            editText_profile_email.setText(Xml_email);
                            // sex_id 1 checks the first button and 2 the second; any other value
                            // leaves the buttons as they were.
                            if (Xml_sex_id==1){radioButton1profile.setChecked(true); radioButton2profile.setChecked(false);
                            }else if (Xml_sex_id==2){radioButton1profile.setChecked(false); radioButton2profile.setChecked(true);}
                            String[] cities_list = getResources().getStringArray(R.array.cities_list);
                            for (int i = 0; i < cities_list.length; i++) {
                                if (cities_list[i].equals(Xml_city_name)) {
                                }
                            }
                                // The birthday is expected as year-month-day. For example,
                                // 1990-03-05 splits into three parts, giving mYear 1990, mMonth 3
                                // and mDay 5, which display as 5.3.1990. Any other number of parts
                                // keeps the current values, which updateDisplay then shows.
                                String[] t_birthday = Xml_birthday.split("-");
                                if(t_birthday.length==3) {mYear = Integer.parseInt(t_birthday[0]);
                                                         mMonth = Integer.parseInt(t_birthday[1]);
                                                         mDay = Integer.parseInt(t_birthday[2]);}
                            updateDisplay();
                            Log.d("get_data","ok");
                        }
        }
    }

    // отправим запрос “get_data” в котором содержится сессия и получим данные о пользователе
    // изменим данные и отправим запрос «edit», в нем содержится сессия и новые изменённые данные
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        // The request kind is chosen from the URL: an edit URL posts the form, and any other URL
        // is fetched and parsed as user data.
        boolean post = myurl.contains("api/dating/edit");
        // gzip включить равным 1
        try {if (post){
                    String charset = "UTF-8";
                              // The target is rebuilt from GlobalVars.test by the same rule edit
                              // uses, so it matches the URL edit passes in.
                              String requestURL = "";
                              if (GlobalVars.test == 1) {
                                 requestURL = "https://beta.service.example/api/dating/edit";
                              } else {
                                 requestURL = "https://service.example/api/dating/edit";
                              }
                            // 0 is sent when neither button is checked. 1 and 2 follow the same
                            // button order onPostExecute uses when filling the form from sex_id.
                            sex_id = 0;
                              if (radioButton1profile.isChecked()) {
                                  sex_id = 1;
                              } else if (radioButton2profile.isChecked()) {
                                  sex_id = 2;
                              }

                    MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                                multipart.addFormField("xml","1"); multipart.addFormField("gzip","1");
                                multipart.addFormField("session",session);
                                multipart.addFormField("name",String.valueOf(editText_profile_name.getText()));
                                multipart.addFormField("email",String.valueOf(editText_profile_email.getText()));
                                multipart.addFormField("password",String.valueOf(editText_profile_password.getText()));
                                multipart.addFormField("sex_id",String.valueOf(sex_id));
                                // The birthday goes as the displayed d.m.y text, not in the
                                // year-month-day form the fetch returns.
                                multipart.addFormField("date_birthday",String.valueOf(textView_profile_birthday.getText()));
                                // Country, region and language come from app resources, not from
                                // the form.
                                multipart.addFormField("country_id",String.valueOf(res.getInteger(R.integer.country_id)));
                                multipart.addFormField("region_id",String.valueOf(res.getInteger(R.integer.region_id)));
                                multipart.addFormField("lang",res.getString(R.string.language_key));
                                // String.valueOf on a Class gives "class" followed by the fully
                                // qualified name, here class
                                // velrelin.ru.mydating_c4.ProfileActivity.
                                multipart.addFormField("activity",String.valueOf(getClass()));

                    List<String> response = multipart.finish();
                    // The reply lines are flattened into the list's string form so onPostExecute
                    // can search them with regular expressions.
                    XmlResponse = String.valueOf(response);
                    Log.d("response", "" + response);
                              } else {
                                  HttpURLConnection connection = (HttpURLConnection) new URL(myurl).openConnection();
                                  // Both timeouts are 100000 ms, that is 100 seconds.
                                  connection.setReadTimeout(100000);
                                  connection.setConnectTimeout(100000);
                                  connection.setRequestMethod("POST");
                                  connection.setDoOutput(true);
                                  // Each parameter is prefixed with &, so the body begins
                                  // &xml=1&gzip=1&session=... Session and language are
                                  // URL-encoded; the fixed values need no encoding.
                                  String dataurl = "";
                                  dataurl += "&" + "xml=1";
                                  dataurl += "&" + "gzip=1";
                                  dataurl += "&" + "session=" + URLEncoder.encode(session, "UTF-8");
                                  dataurl += "&" + "lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

                                  connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                  connection.setRequestProperty("charset", "utf-8");
                                  connection.setUseCaches(false);
                                  connection.setDoInput(true);

                                  OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                                  wr.write(dataurl);
                                  wr.flush();

                                  // Reading the status sends the request. Only 200 is parsed; for
                                  // other codes nothing here assigns XmlResponse.
                                  int responseCode = connection.getResponseCode();

                                  if (responseCode == HttpURLConnection.HTTP_OK) {
                                      Log.d("xml", "http_ok");
                                      inputstream = connection.getInputStream();
                                      // XPath parses the reply straight from the stream and
                                      // collects every item element at any depth.
                                      InputSource inputSrc = new InputSource(inputstream);
                                      XPath xpath = XPathFactory.newInstance().newXPath();
                                      String expression = "//item";
                                      NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                                      // The marker is set once parsing succeeds, even when no item
                                      // was found, so onPostExecute then fills the form from
                                      // whatever the Xml fields hold.
                                      XmlResponse = "get_data";

                                      if (nodes != null) {
                                          if (nodes.getLength() > 0) {
                                              Log.d("My", "obr");
                                              final int len = nodes.getLength();
                                              Node node;
                                              for (int i = 0; i < len; i++) {
                                                  node = nodes.item(i);
                                                  // Only the first item is read, and only its direct
                                                  // children. A repeated tag inside it overwrites the
                                                  // earlier one, so the last wins.
                                                  if (i == 0) {
                                                      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                                          if ("session".equals(child.getNodeName())) {XmlSession = child.getTextContent();}
                                                          if ("name".equals(child.getNodeName())) {Xml_name = child.getTextContent();}
                                                          if ("email".equals(child.getNodeName())) {Xml_email = child.getTextContent();}
                                                          if ("birthday".equals(child.getNodeName())) {Xml_birthday = child.getTextContent();}
                                                          if ("city_name".equals(child.getNodeName())) {Xml_city_name = child.getTextContent();}
                                                          // A sex_id that is not an integer throws
                                                          // NumberFormatException here. The outer catch
                                                          // handles only IOException, so this propagates to
                                                          // doInBackground, which prints it and clears
                                                          // XmlResponse. Fields assigned earlier in the
                                                          // loop keep their new values.
                                                          if ("sex_id".equals(child.getNodeName())) {Xml_sex_id = Integer.parseInt(child.getTextContent());}
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
        } catch (IOException e) {
                            // Only IO failures are caught here. Other exceptions, such as XPath or
                            // number parsing errors, propagate to doInBackground.
                            e.printStackTrace();
                            // the reply of an earlier request must not stand for this one
                            XmlResponse = "";
        } finally {
                            // Closes the fetch path's reply stream whether or not parsing
                            // succeeded; the edit path never assigns inputstream.
                            if (inputstream != null) { inputstream.close(); }}
    }
}
