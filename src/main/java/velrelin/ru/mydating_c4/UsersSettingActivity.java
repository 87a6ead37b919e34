/*
 * Shows a search-filter screen: onCreate loads the saved filter (sex, photo, ages, country,
 * distance) and the session from the APP_PREFERENCES store into the radio groups, checkbox, age
 * fields and location spinner. Changes to those controls call get_users, which, if the network
 * seen at creation was connected, starts DownloadPageTask. That task's downloadOneUrl posts the
 * current filter and reads the title, count and session from the XML answer. onPostExecute then
 * shows the title, or opens MainActivity when no session has come back. save writes the filter to
 * the same keys and opens UsersActivity; the filter fields are shared by save and the background
 * request.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

/**
 * The filter values live in fields shared by onCreate, save and downloadOneUrl, and each of these
 * refills them from its own source, preferences or controls, before using them.
 */
public class UsersSettingActivity extends AppCompatActivity {

    /**
     * Opened on the APP_PREFERENCES file; it holds the search_* filter keys that save writes, and
     * the session string sent with every request.
     */
    private SharedPreferences mSettings;
    EditText user_setting_age1, user_setting_age2;
    ConnectivityManager myConnMgr;
    /**
     * Captured once in onCreate, so get_users judges connectivity by the network present when the
     * screen started, not at call time.
     */
    NetworkInfo networkinfo;
    Resources res;
    CheckBox checkBox_filter_photo;
    Spinner spinner_location, spinner_location_ids;
    RadioGroup radioGroup1, radioGroup_miles;
    RadioButton radioButton0, radioButton1, radioButton2, radioButton_all_miles, radioButton_25_miles, radioButton_100_miles, radioButton_250_miles, radioButton_500_miles;
    /**
     * Current filter: sex_id is 0, 1 or 2 by radio button; distance is 0 for all or 25, 100, 250
     * or 500; photo is 1 when the checkbox is ticked; an age is 0 when its field is empty;
     * country_id is an entry of location_list_ids.
     */
    int sex_id, age1, age2, photo, country_id, distance;
    Tracker mTracker;

    /**
     * Filled from the first item of the XML answer on the background thread and read by
     * onPostExecute; XmlTitle stays null until an answer has a title child.
     */
    String XmlTitle, XmlNext;
    String session = "";
    int XmlUsers_sum = 0;
    /**
     * Starts empty and is overwritten only when an answer carries a session child, so once a
     * session has been seen, later answers without one keep the old value.
     */
    String XmlSession = "";
    Intent intent_site;
    TextView filters_message;
    /**
     * Last text seen by each age watcher; onTextChanged calls get_users only when the text differs
     * from it, so a repeated callback with the same text sends no request.
     */
    String stringChange_age1 = "";
    String stringChange_age2 = "";
    /**
     * Replaced in onCreate by the location_list_ids resource; entry i is the country id for
     * spinner position i, used both to restore and to read the selection.
     */
    String[] location_list_ids = new String[1000];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_setting);
        setTitle(R.string.app_name);
        res = getResources();

        // The tracker is fetched only when google_analytics_flag is 1, and the send below checks
        // the same flag, so mTracker is used only after it was set.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }
        // When is_country is 1 the location label and spinner are hidden, but the spinner still
        // gets a selection and is still read by save and downloadOneUrl.
        if (res.getInteger(R.integer.is_country) == 1) {
            findViewById(R.id.textView_location2).setVisibility(View.GONE);
            findViewById(R.id.spinner_location).setVisibility(View.GONE);
        }
        location_list_ids = res.getStringArray(R.array.location_list_ids);
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("stat")
                    .setAction("stat")
                    .setLabel("filter")
                    .build());
        }
        filters_message = (TextView) findViewById(R.id.filters_message);
        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioButton0 = (RadioButton) findViewById(R.id.radioButton0);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);


        radioGroup_miles = (RadioGroup) findViewById(R.id.radioGroup_miles);
        radioButton_all_miles = (RadioButton) findViewById(R.id.radioButton_all_miles);
        radioButton_25_miles = (RadioButton) findViewById(R.id.radioButton_25_miles);
        radioButton_100_miles = (RadioButton) findViewById(R.id.radioButton_100_miles);
        radioButton_250_miles = (RadioButton) findViewById(R.id.radioButton_250_miles);
        radioButton_500_miles = (RadioButton) findViewById(R.id.radioButton_500_miles);

        checkBox_filter_photo = (CheckBox) findViewById(R.id.checkBox_filter_photo);
        user_setting_age1 = (EditText) findViewById(R.id.editText_user_setting_age1);
        user_setting_age2 = (EditText) findViewById(R.id.editText_user_setting_age2);

        spinner_location = (Spinner) findViewById(R.id.spinner_location);

        // Same store and keys that save writes, so reopening the screen shows the last saved
        // filter.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        // Читаем сохранённые настройки фильтра
        sex_id = mSettings.getInt("search_sex_id", 0);
        // A missing key reads as 0, which gives radioButton0, the all-miles button, an unticked
        // photo box and empty age fields.
        photo = mSettings.getInt("search_photo", 0);
        age1 = mSettings.getInt("search_age1", 0);
        age2 = mSettings.getInt("search_age2", 0);
        country_id = mSettings.getInt("search_country_id", 0);
        distance = mSettings.getInt("search_distance", 0);
        session = mSettings.getString("session", "");
        Log.d("distance", "" + distance);
        // Every button is cleared first so the chains below check at most one per group; a stored
        // value outside the listed ones leaves its group with none checked. No listener is
        // attached yet, so this starts no request.
        radioButton0.setChecked(false);

        radioButton1.setChecked(false);

        radioButton2.setChecked(false);


        radioButton_all_miles.setChecked(false);
        radioButton_25_miles.setChecked(false);
        radioButton_100_miles.setChecked(false);
        radioButton_250_miles.setChecked(false);
        radioButton_500_miles.setChecked(false);

        if (sex_id == 0) {
            radioButton0.setChecked(true);
        } else if (sex_id == 1) {
            radioButton1.setChecked(true);
        } else if (sex_id == 2) {
            radioButton2.setChecked(true);
        }


        if (distance == 0) {
            radioButton_all_miles.setChecked(true);
        } else if (distance == 25) {
            radioButton_25_miles.setChecked(true);
        } else if (distance == 100) {
            radioButton_100_miles.setChecked(true);
        } else if (distance == 250) {
            radioButton_250_miles.setChecked(true);
        } else if (distance == 500) {
            radioButton_500_miles.setChecked(true);
        }

        if (photo == 1) {
            checkBox_filter_photo.setChecked(true);
        }
        // Only positive ages are shown; 0 means no bound and leaves the field empty, which save
        // and downloadOneUrl read back as 0.
        if (age1 > 0) {
            user_setting_age1.setText("" + age1);
        }
        if (age2 > 0) {
            user_setting_age2.setText("" + age2);
        }

        // The spinner is matched by string: country 7 becomes "7" and selects the position whose
        // location_list_ids entry is "7"; with no match the spinner keeps its current selection,
        // and with duplicates the last match wins.
        String t_country_id = String.valueOf(country_id);
        Log.d("location_list_ids_lengt", "" + location_list_ids.length);
        for (int i = 0; i < location_list_ids.length; i++) {
            Log.d("set spinner num", "=" + country_id + "," + location_list_ids[i]);
            if (location_list_ids[i].equals(t_country_id)) {
                Log.d("set spinner", "=" + country_id);
                spinner_location.setSelection(i);
            }
        }

        // Without fine-location permission a dialog explains the need; OK requests it with request
        // code 43, the code onRequestPermissionsResult checks, and Cancel only shows a toast.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(res.getString(R.string.Get_Permissions))
                    .setMessage(res.getString(R.string.Get_Permissions_Location))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(UsersSettingActivity.this, res.getString(R.string.Permissions_Not_Received),
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(UsersSettingActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 43);
                        }
                    });
            builder.create().show();

        }
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                // Each listed sex button and -1, the cleared-group id, refresh the count; any
                // other id does nothing.
                switch (checkedId) {
                    case R.id.radioButton0:
                        get_users();
                        break;
                    case R.id.radioButton1:
                        get_users();
                        break;
                    case R.id.radioButton2:
                        get_users();
                        break;
                    case -1:
                        get_users();
                        break;
                    default:
                        break;
                }
            };});
        radioGroup_miles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                // Same rule as the sex group: each mile button or a cleared group refreshes the
                // count.
                switch (checkedId) {
                    case R.id.radioButton_250_miles:
                        get_users();
                        break;
                    case R.id.radioButton_25_miles:
                        get_users();
                        break;
                    case R.id.radioButton_100_miles:
                        get_users();
                        break;
                    case R.id.radioButton_all_miles:
                        get_users();
                        break;
                    case R.id.radioButton_500_miles:
                        get_users();
                        break;
                    case -1:
                        get_users();
                        break;
                    default:
                        break;
                }
            };});
        // The photo checkbox asks for the count like the other filter controls.
        checkBox_filter_photo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                get_users();
            }
        });

        // not onChange!!!
        spinner_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()

        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position,
                                       long id) {
                // The selected text itself is not sent; the request reads the spinner position and
                // maps it through location_list_ids.
                String item = (String) parent.getItemAtPosition(position);

                get_users();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        user_setting_age1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke that changes the text starts a request, so typing "25" sends two,
                // one for age 2 and one for age 25.
                if (!stringChange_age1.equals(s.toString())) {
                    stringChange_age1=s.toString();
                    get_users();
                }
            }

        });
        user_setting_age2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Same guard as the first age field, against its own last text.
                if (!stringChange_age2.equals(s.toString())) {
                    stringChange_age2=s.toString();

                    get_users();
                }
            }

        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Этот метод метод вызывается автоматически, когда
        //           закрывается диалоговое окно, запрашивающее разрешение
        if (requestCode == 43 && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Теперь разрешение получено
            AccountManager mAccMgr = AccountManager.get(this);
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Button handler that reads the controls, stores them and opens the user list. The age fields
     * are parsed with Integer.parseInt; text that is not a plain int shows an error toast and
     * nothing is stored. An empty field is stored as 0.
     */
    public void save(View view) {

        // Same mapping onCreate uses to restore the buttons; with no sex button checked sex_id
        // keeps its previous value.
        if (radioButton0.isChecked()) {
            sex_id = 0;
        } else if (radioButton1.isChecked()) {
            sex_id = 1;
        } else if (radioButton2.isChecked()) {
            sex_id = 2;
        }
        // distance likewise keeps its previous value when no mile button is checked.
        if (radioButton_all_miles.isChecked()) {
            distance = 0;
        } else if (radioButton_25_miles.isChecked()) {
            distance = 25;
        } else if (radioButton_100_miles.isChecked()) {
            distance = 100;
        } else if (radioButton_250_miles.isChecked()) {
            distance = 250;
        } else if (radioButton_500_miles.isChecked()) {
            distance = 500;
        }

        if (checkBox_filter_photo.isChecked()) {
            photo = 1;
        } else {
            photo = 0;
        }

        // An age too long for an int shows an error and saves nothing, so it can be corrected.
        try {
            // Example: "30" gives 30, "" gives 0, and "3x" or "99999999999" throws and jumps to
            // the toast before anything is stored.
            if (String.valueOf(user_setting_age1.getText()).equals("")) {
                age1 = 0;
            } else {
                age1 = Integer.parseInt(String.valueOf(user_setting_age1.getText()));
            }

            if (String.valueOf(user_setting_age2.getText()).equals("")) {
                age2 = 0;
            } else {
                age2 = Integer.parseInt(String.valueOf(user_setting_age2.getText()));
            }
        } catch (NumberFormatException e) {
            Toast.makeText(UsersSettingActivity.this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner position indexes location_list_ids, so position 2 stores the parsed value of
        // its third entry; this parse is outside the try above.
        country_id = Integer.parseInt(location_list_ids[spinner_location.getSelectedItemPosition()]);

        Log.d("country_id", "=" + country_id);

        SharedPreferences.Editor editor = mSettings.edit();

        // Записываем данные
        editor.putInt("search_sex_id", sex_id);
        editor.putInt("search_photo", photo);
        editor.putInt("search_age1", age1);
        editor.putInt("search_age2", age2);
        editor.putInt("search_country_id", country_id);
        editor.putInt("search_distance", distance);

        // apply writes to disk asynchronously but updates the in-memory store at once, so
        // UsersActivity started right after already sees the new values.
        editor.apply();

        intent_site = new Intent(this, UsersActivity.class);
        // UsersActivity opens sorted by date_vizit, the same extra the action_users menu item
        // sends.
        intent_site.putExtra("sort", "date_vizit");

        Log.d("ads_view set", "1");

        startActivity(intent_site);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);

        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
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
            // action_filter starts another instance of this same screen on top of the current one.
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
        if (id == R.id.action_favorites) {
            // Favorites, ignore and guests all reuse UsersActivity, told apart by an int extra set
            // to 1.
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("favorite", 1);
            startActivity(intent_site);
        }
        if (id == R.id.action_ignore) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("ignore", 1);
            startActivity(intent_site);
        }
        if (id == R.id.action_guests) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("guests", 1);
            startActivity(intent_site);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs downloadOneUrl off the main thread and returns null, since its results travel through
     * the activity fields XmlTitle and XmlSession instead.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        protected ArrayList<String> doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {

                // Any exception, including a NumberFormatException from a bad age or a bad
                // users_sum, is printed, and onPostExecute still runs with whatever values the
                // last successful answer left in the fields.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(List<String> result) {
            // An empty XmlSession means no answer has carried a session yet; then MainActivity
            // opens with mainpage 1, and the title is still set below, where a null title shows as
            // empty text.
            if(XmlSession.equals("")) {

                intent_site = new Intent(UsersSettingActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                UsersSettingActivity.this.startActivity(intent_site);


            }

            filters_message.setText(XmlTitle);


        }
    }

    /**
     * Each call starts a new task, so quick changes can run several requests at once, and
     * whichever finishes last sets the title.
     */
    public void get_users() {

        if (networkinfo != null && networkinfo.isConnected()) {


            new DownloadPageTask().execute("https://service.example/api/dating/users");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Sends the current filter to the server and reads the title,
    // the user count and the session from the XML answer.
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Runs on the background thread, yet reads the radio buttons, checkbox, text fields and
        // spinner. The ages are parsed as in save, but without its catch: a bad age throws
        // NumberFormatException, which escapes the IOException catch and is only logged by
        // doInBackground.
        InputStream inputstream = null;
        // Built as a form body where each parameter starts with '&'; every variable value goes
        // through URLEncoder with UTF-8.
        String dataurl = "";

        try {

            URL url = new URL(myurl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, that is 100 seconds each.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);


            if (radioButton0.isChecked()) {
                sex_id = 0;
            } else if (radioButton1.isChecked()) {
                sex_id = 1;
            } else if (radioButton2.isChecked()) {
                sex_id = 2;
            }
            if (radioButton_all_miles.isChecked()) {
                distance = 0;
            } else if (radioButton_25_miles.isChecked()) {
                distance = 25;
            } else if (radioButton_100_miles.isChecked()) {
                distance = 100;
            } else if (radioButton_250_miles.isChecked()) {
                distance = 250;
            } else if (radioButton_500_miles.isChecked()) {
                distance = 500;
            }

            if (checkBox_filter_photo.isChecked()) {
                photo = 1;
            } else {
                photo = 0;
            }
            if (String.valueOf(user_setting_age1.getText()).equals("")) {
                age1 = 0;
            } else {
                age1 = Integer.parseInt(String.valueOf(user_setting_age1.getText()));
            }
            if (String.valueOf(user_setting_age2.getText()).equals("")) {
                age2 = 0;
            } else {
                age2 = Integer.parseInt(String.valueOf(user_setting_age2.getText()));
            }




            // Same position-to-id mapping as save.
            country_id = Integer.parseInt(location_list_ids[spinner_location.getSelectedItemPosition()]);

            Log.d("country_id", "=" + country_id);

            dataurl += "&xml=1";       // Get Xml answer
            dataurl += "&gzip=1";       // Gzip answer
            dataurl += "&version=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.version)), "UTF-8");
            dataurl += "&get_users=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            // country_id 0 means no country chosen, so the country_id resource is sent instead;
            // region, city and category always come from resources.
            if (country_id > 0) {
                dataurl += "&country_id=" + URLEncoder.encode(String.valueOf(country_id), "UTF-8");
            } else {
                dataurl += "&country_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.country_id)), "UTF-8");
            }
            dataurl += "&region_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.region_id)), "UTF-8");
            dataurl += "&city_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.city_id)), "UTF-8");
            dataurl += "&cat_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.cat_id)), "UTF-8");

            dataurl += "&sex_id=" + URLEncoder.encode(String.valueOf(sex_id), "UTF-8");
            dataurl += "&photo=" + URLEncoder.encode(String.valueOf(photo), "UTF-8");
            dataurl += "&age1=" + URLEncoder.encode(String.valueOf(age1), "UTF-8");
            dataurl += "&age2=" + URLEncoder.encode(String.valueOf(age2), "UTF-8");
            dataurl += "&distance=" + URLEncoder.encode(String.valueOf(distance), "UTF-8");


            // Only the first item of the answer is read for title, users_sum and session.
            dataurl += "&limit=1";
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            // the request body carries the session, so only the url is logged
            Log.d("dataurl", myurl);

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            connection.setRequestProperty("charset", "utf-8");

            connection.setUseCaches(false);
            connection.setDoInput(true);

            // The body is written and flushed before getResponseCode, which sends the request and
            // waits for the status line.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 skips parsing, so XmlTitle and XmlSession keep their
            // previous values.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                // //item collects every item element at any depth in document order; the first one
                // is treated as the header holding title, users_sum and session children.
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "obr");
                    int len = nodes.getLength();
                    for (int i = 0; i < len; i++) {
                        Node item = nodes.item(i);
                        if (i == 0) {
                            for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if ("title".equals(child.getNodeName())) {
                                    XmlTitle = child.getTextContent();
                                }
                                if ("users_sum".equals(child.getNodeName())) {
                                    // users_sum must be a plain int; other text throws
                                    // NumberFormatException, which leaves the later children of
                                    // that item unread and reaches doInBackground.
                                    XmlUsers_sum = Integer.parseInt(child.getTextContent());
                                }

                                if ("session".equals(child.getNodeName())) {
                                    XmlSession = child.getTextContent();
                                }

                            }
                        } else {
                            int j = i - 1;
                            Log.d("Log", "i=" + i);

                            for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
                            }
                        }
                    }

                }

            } else {
                String err = connection.getResponseMessage() + " . Error Code : " + responseCode;
            }
            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released both on the normal path and when
            // parsing throws.
            if (inputstream != null) {
                inputstream.close();
            }

        }
    }
}
