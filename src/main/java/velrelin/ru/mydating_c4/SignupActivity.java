/*
 * Collects the data for a new account, taking defaults from intent extras sent by a social login
 * (name, email, birthday, sex, and a Facebook or VK id with its token), and posts the form to a
 * remote endpoint. onCreate reads the extras into fields and picks the layout with or without a
 * password field, depending on whether either social id is set. It also parses the birthday into
 * mYear, mMonth and mDay, and may fill the email from the first Google account once GET_ACCOUNTS
 * is granted. Tapping signup shows a progress dialog and starts DownloadPageTask, whose background
 * step downloadOneUrl posts a form-encoded body and copies session, error and errora from the
 * first item element of the XML reply into fields. onPostExecute reads those fields on the UI
 * thread and either marks the failing inputs or saves the session and profile to preferences and
 * opens PhotosaddActivity.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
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
import java.util.Calendar;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignupActivity extends AppCompatActivity implements DatePickerFragment.DatePickedListener {

    /**
     * Set by downloadOneUrl from the session child of the first item; a non-empty value with an
     * empty XmlError is the only path to the saved-profile branch of onPostExecute.
     */
    String XmlSession = "";
    /**
     * Text of the error child; any non-empty value sends onPostExecute into the error branch,
     * whatever XmlSession holds.
     */
    String XmlError = "";
    /**
     * Text of the errora child: rows of the form field#message separated by newlines; when it is
     * empty but XmlError is not, XmlError itself is shown as a toast.
     */
    String XmlErrora = "";
    /**
     * Filled from the radio buttons in downloadOneUrl (1 for radioButton1, 2 for radioButton2, 0
     * when neither is checked) and saved later as profile_sex_id.
     */
    int sex_id = 0;

    /**
     * Social credentials from the intent; onCreate turns a missing extra into an empty string, so
     * the equals("") tests elsewhere never meet null.
     */
    String fb_access_token = "";
    String fb_user_id = "";
    String vk_access_token = "";
    String vk_user_id = "";

    /**
     * Defaults for the form; user_birthday arrives as MM/DD/YYYY, MM/DD or DD.MM.YYYY depending on
     * the source, as parsed in onCreate.
     */
    String user_name = "";
    int user_sex_id = 0;
    String user_email = "";
    String user_birthday = "";

    SharedPreferences mSettings;
    EditText editText_signup_name;
    TextView textView_signup_name_error;
    EditText editText_signup_email;
    TextView textView_signup_email_error;
    EditText editText_signup_password;
    TextView textView_signup_password_error;
    RadioButton radioButton1;
    RadioButton radioButton2;
    TextView textView_signup_birthday;
    TextView textView_signup_birthday_error;
    CheckBox checkBox_signup_ps;
    TextView textView_signup_ps;
    TextView textView_signup_ps_error;
    TextView textView_signup_sex_id_error;
    Resources res;
    Intent intent_site;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    /**
     * Birthday parts; mMonth is 1-based, and mYear stays 0 until a year is known, which keeps
     * updateDisplay from writing the label.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    ProgressDialog pDialog;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);


        res = getResources();

        // The tracker is only fetched when the flag is 1, and the send below tests the same flag,
        // so mTracker is never used while null.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("stat")
                    .setAction("stat")
                    .setLabel("signup")
                    .build());
        }

        // Progress Dialog
        pDialog = new ProgressDialog(SignupActivity.this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        Intent intent = getIntent();

        // Each string extra is read and null is replaced by "", so later code can compare with
        // equals("") directly.
        fb_access_token = intent.getStringExtra("fb_access_token");
        if (fb_access_token == null) {
            fb_access_token = "";
        }

        fb_user_id = intent.getStringExtra("fb_user_id");
        if (fb_user_id == null) {
            fb_user_id = "";
        }

        vk_access_token = intent.getStringExtra("vk_access_token");
        if (vk_access_token == null) {
            vk_access_token = "";
        }

        vk_user_id = intent.getStringExtra("vk_user_id");
        if (vk_user_id == null) {
            vk_user_id = "";
        }

        user_name = intent.getStringExtra("user_name");
        if (user_name == null) {
            user_name = "";
        }

        user_email = intent.getStringExtra("user_email");
        if (user_email == null) {
            user_email = "";
        }

        user_birthday = intent.getStringExtra("user_birthday");
        if (user_birthday == null) {
            user_birthday = "";
        }

        Log.d("user_birthday", user_birthday);

        user_sex_id = intent.getIntExtra("user_sex_id", 0);

        // Social sign-ups use the layout without a password field
        if (fb_user_id.equals("") && vk_user_id.equals("")) {
            // downloadOneUrl and onPostExecute touch the password views only under this same
            // condition, so the password layout is used only when neither social id is set.
            setContentView(R.layout.activity_signup);
        } else {
            setContentView(R.layout.activity_signup_nopassword);
        }

        textView_signup_ps = (TextView) findViewById(R.id.textView_signup_ps);
        // The label text is wrapped in font and underline tags, and Html.fromHtml turns them into
        // styled text for the TextView.
        textView_signup_ps.setText(Html.fromHtml("<font color=#000a0><u>" + res.getString(R.string.signup_ps) + "</u></font>"));

        myConnMgr = (ConnectivityManager)	getSystemService(Context.CONNECTIVITY_SERVICE);

        // signup reads connectivity again at the moment of the tap.
        networkinfo =	myConnMgr.getActiveNetworkInfo();

        // Private preferences file; on success onPostExecute writes the session and profile keys
        // into it.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);



        textView_signup_name_error  = (TextView) findViewById(R.id.textView_signup_name_error);
        textView_signup_email_error  = (TextView) findViewById(R.id.textView_signup_email_error);
        textView_signup_password_error  = (TextView) findViewById(R.id.textView_signup_password_error);
        textView_signup_birthday_error  = (TextView) findViewById(R.id.textView_signup_birthday_error);
        textView_signup_ps_error  = (TextView) findViewById(R.id.textView_signup_ps_error);
        textView_signup_sex_id_error  = (TextView) findViewById(R.id.textView_signup_sex_id_error);

        editText_signup_name  = (EditText) findViewById(R.id.editText_signup_name);
        editText_signup_email = (EditText) findViewById(R.id.editText_signup_email);
        editText_signup_password = (EditText) findViewById(R.id.editText_signup_password);
        radioButton1  = (RadioButton) findViewById(R.id.radioButton1signup);
        radioButton2  = (RadioButton) findViewById(R.id.radioButton2signup);
        setTitle(R.string.app_name);
        textView_signup_birthday = (TextView) findViewById(R.id.textView_signup_birthday);
        checkBox_signup_ps = (CheckBox) findViewById(R.id.checkBox_signup_ps);



        // Fields are filled from the intent, so a social sign-up arrives with name and email
        // already typed.
        editText_signup_name.setText(user_name);
        editText_signup_email.setText(user_email);

        // Facebook birthday: MM/DD/YYYY or MM/DD
        if (!user_birthday.equals("")) {
            // Example: "04/23/1990" splits into three parts, giving mMonth 4, mDay 23 and mYear
            // 1990; "04/23" sets only month and day, leaving mYear 0, so no date is shown; a VK
            // value such as "23.4.1990" gives one part and matches neither branch; a part that is
            // not a number makes Integer.parseInt throw, and nothing here catches it.
            String[] t_birthday = user_birthday.split("/");
            Log.d("t_birthday.length","="+t_birthday.length);
            if (t_birthday.length == 3) {
                mYear = Integer.parseInt(t_birthday[2]);
                mMonth = Integer.parseInt(t_birthday[0]);
                mDay = Integer.parseInt(t_birthday[1]);
                Log.d("mYear","="+mYear);
            }
            if (t_birthday.length == 2) {
                mMonth = Integer.parseInt(t_birthday[0]);
                mDay = Integer.parseInt(t_birthday[1]);
                Log.d("mYear","="+mYear);
            }
        }

        // VK birthday: DD.MM.YYYY
        if (!vk_user_id.equals("")) {
            Log.d("g_birthday","="+user_birthday);
            // split takes a regular expression, so the dot is escaped; "23.4.1990" gives mDay 23,
            // mMonth 4 and mYear 1990, overriding any values set by the block above.
            String[] t_birthday = user_birthday.split("\\.");
            Log.d("t_birthday.length","="+t_birthday.length);
            if (t_birthday.length == 3) {
                mYear = Integer.parseInt(t_birthday[2]);
                mMonth = Integer.parseInt(t_birthday[1]);
                mDay = Integer.parseInt(t_birthday[0]);
                Log.d("mYear","="+mYear);
            }
        }

        // Only 1 and 2 check a button; any other value leaves both unchecked, and downloadOneUrl
        // then sends sex_id 0.
        if (user_sex_id == 1) {
            radioButton1.setChecked(true);
        }
        if (user_sex_id == 2) {
            radioButton2.setChecked(true);
        }


        // Writes the parsed birthday into the label, which is also the text later sent as
        // date_birthday.
        updateDisplay();

        // With the permission already granted, the email is replaced by the first Google account
        // only when the intent gave none; otherwise a dialog explains the request, and OK asks for
        // it with code 44, which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {

            AccountManager am = AccountManager.get(this);

            if (user_email.equals("")) {
                Account[] accounts = am.getAccountsByType("com.google");
                Log.i("Account", "" + accounts.length);
                if (accounts.length > 0) {
                    editText_signup_email.setText(accounts[0].name);
                }
            }
        } else {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(res.getString(R.string.Get_Permissions))
                    .setMessage(res.getString(R.string.Get_Permissions_Contacts))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only shows a toast; the email field keeps whatever it
                            // already holds.
                            Toast.makeText(SignupActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(SignupActivity.this,
                                    new String[]{Manifest.permission.GET_ACCOUNTS},
                                    44);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void ps(View v) {
        // The answer to the dialog sets the checkbox: OK checks it and Cancel clears it, whatever
        // state it had before the dialog opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(res.getString(R.string.ps_title))
                .setMessage(Html.fromHtml(res.getString(R.string.ps)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBox_signup_ps.setChecked(false);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkBox_signup_ps.setChecked(true);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults
    ) {
        // Acts only on request 44 with a single granted result; unlike onCreate it does not test
        // user_email, so an email given by the intent is overwritten when a Google account exists.
        if (requestCode == 44
                && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            AccountManager am = AccountManager.get(this);

            // Repeats the permission check right before the AccountManager call; if it is not
            // granted the method returns here and super is not called.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Account[] accounts = am.getAccountsByType("com.google");
            Log.i("Account", "" + accounts.length);
            if (accounts.length > 0) {
                editText_signup_email.setText(accounts[0].name);
            }

        }

        // Reached for every other request code and for denied results, so they go through the
        // default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void signup (View view) {
        // The dialog is not cancelable, so it stays until onPostExecute hides it, or the offline
        // branch below.
        pDialog.show();
        // Connectivity is read again at tap time, so a network that changed since onCreate is
        // seen.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        // A new task is started on each tap with a connection; GlobalVars.test equal to 1 selects
        // the other endpoint.
        if (networkinfo != null && networkinfo.isConnected()) {
             // определяем строку для получения данных из интернета

            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.signup-service.example/api/dating/signup");
            } else {
                new DownloadPageTask().execute("https://signup-service.example/api/dating/signup");
            }
        }  else {
            // hide rather than dismiss keeps the dialog so the next tap can show it again.
            pDialog.hide();
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public void onLabelClick(View v) {
        // The activity implements DatePickerFragment.DatePickedListener, whose onDatePicked
        // receives the chosen date.
        DialogFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDatePicked(Calendar date) {
        mYear = date.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so April arrives as 3 and is stored as 4, matching the
        // 1-based months parsed in onCreate.
        mMonth = date.get(Calendar.MONTH) + 1;
        mDay = date.get(Calendar.DAY_OF_MONTH);
        updateDisplay();
    }

    public void updateDisplay() {
        // Writes D.M.YYYY without zero padding, for example 5.4.1990; while mYear is 0 the label
        // keeps its layout text, and that text is what gets posted.
        if (mYear > 0) {
            textView_signup_birthday.setText(
                    new StringBuilder()
                            .append(mDay).append(".")
                            .append(mMonth).append(".")
                            .append(mYear));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this activity adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_settings is consumed without any action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the AsyncTask worker thread; it reads the form widgets directly and leaves its
     * results only in XmlSession, XmlError, XmlErrora and sex_id for onPostExecute.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception  {
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so 100000 allows 100 seconds each for connecting
            // and for reading.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // The result fields are cleared first, so values from an earlier attempt cannot decide
            // the outcome of this one.
            XmlSession = "";
            XmlError = "";
            XmlErrora = "";

            sex_id = 0;
            if (radioButton1.isChecked()) {
                sex_id = 1;
            } else if (radioButton2.isChecked()) {
                sex_id = 2;
            }

            // The body starts with '&', so it begins "&xml=1&gzip=1&fb_user_id=..."; each value is
            // URL-encoded as UTF-8, so a name of "Ann Lee" is sent as "Ann+Lee".
            String dataurl = "";
            dataurl = dataurl + "&xml=1";
            dataurl = dataurl + "&gzip=1";

            dataurl = dataurl + "&fb_user_id="+ URLEncoder.encode(String.valueOf(fb_user_id), "UTF-8");
            dataurl = dataurl + "&fb_access_token="+ URLEncoder.encode(String.valueOf(fb_access_token), "UTF-8");

            dataurl = dataurl + "&vk_user_id="+ URLEncoder.encode(String.valueOf(vk_user_id), "UTF-8");
            dataurl = dataurl + "&vk_access_token="+ URLEncoder.encode(String.valueOf(vk_access_token), "UTF-8");


            dataurl = dataurl + "&name=" + URLEncoder.encode(String.valueOf(editText_signup_name.getText()), "UTF-8");
            dataurl = dataurl + "&email=" + URLEncoder.encode(String.valueOf(editText_signup_email.getText()), "UTF-8");

            // The password is sent only in a plain sign-up, matching the layout chosen in
            // onCreate.
            if (fb_user_id.equals("") && vk_user_id.equals("")) {
                dataurl = dataurl + "&password=" + URLEncoder.encode(String.valueOf(editText_signup_password.getText()), "UTF-8");
            }

            dataurl = dataurl + "&sex_id=" + URLEncoder.encode(String.valueOf(sex_id), "UTF-8");
            // The birthday goes out as the label's visible text, in the D.M.YYYY form written by
            // updateDisplay.
            dataurl = dataurl + "&date_birthday=" + URLEncoder.encode(String.valueOf(textView_signup_birthday.getText()), "UTF-8");
             int ps = 0;
            if (checkBox_signup_ps.isChecked() == true) {
                ps = 1;
            }
            dataurl = dataurl + "&ps=" + URLEncoder.encode(String.valueOf(ps), "UTF-8");

            // Country, region, category and language come from resources, so they are fixed for
            // each build rather than entered by the user.
            dataurl = dataurl + "&country_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.country_id)), "UTF-8");
            dataurl = dataurl + "&region_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.region_id)), "UTF-8");
            dataurl = dataurl + "&cat_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.cat_id)), "UTF-8");
            dataurl = dataurl + "&lang=" + URLEncoder.encode(String.valueOf(res.getString(R.string.language_key)), "UTF-8");
            // String.valueOf on a Class gives "class " plus the full class name, for example
            // "class velrelin.ru.mydating_c4.SignupActivity", before encoding.
            dataurl = dataurl + "&activity=" + URLEncoder.encode(String.valueOf(getClass()), "UTF-8");

            // Logs the endpoint only, not the body with its credentials.
            Log.d("dateurl", myurl);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);


            //Send request
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            // URLEncoder output is ASCII, so the writer's default charset does not change the
            // bytes sent.
            wr.write(dataurl);
            wr.flush();

            XmlError = "";
            // Only HTTP 200 is parsed; any other code leaves all three Xml fields empty, so
            // onPostExecute shows the error_session toast.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();

                // Создание InputSource из ответа сервисного метода
                InputSource inputSrc = new InputSource(inputstream);

                // Создание объекта XPath
                XPath xpath = XPathFactory.newInstance().newXPath();

                // Создание XPath-выражения
                String expression = "//item";  // абсолютное название результата

                // Вычисление XPath-выражения. В результате должен получиться список узлов
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);


                if (nodes != null) {
                    if (nodes.getLength() > 0) {
                        Log.d("My", "obr");

                        int len = nodes.getLength();

                        for (int i = 0; i < len; i++) {
                            Node node = nodes.item(i);
                            // "//item" matches every item element anywhere in the reply, but only
                            // the first is read; if a child name repeats inside it, the last one
                            // wins.
                            if (i == 0) {
                                for (Node child = node.getFirstChild(); child != null; child = child
                                        .getNextSibling()) {
                                    if ("session".equals(child.getNodeName())) {
                                        XmlSession = child.getTextContent();
                                    }

                                    if ("error".equals(child.getNodeName())) {
                                        XmlError = child.getTextContent();
                                    }

                                    if ("errora".equals(child.getNodeName())) {
                                        XmlErrora = child.getTextContent();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Server returned HTTP error code.
                String response = connection.getResponseMessage()+" . "+ "Error Code : " + responseCode;
            }
            connection.disconnect();


        } catch (IOException e) {
            // Error
            e.printStackTrace();
        } finally {
            // close can itself throw IOException, which leaves this method and is caught in
            // doInBackground.
            if (inputstream != null) {inputstream.close();	}
        }
    }

    // Posts the signup form off the main UI thread and shows the server's answer.
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(List<String> result) {
            // Runs on the UI thread after doInBackground finishes, so the fields written on the
            // worker thread are read from here.
            pDialog.hide();
            // Outcome: a non-empty XmlError leads to per-field errors; otherwise an empty session
            // shows error_session, and a session means success.
            if (!XmlError.equals("")) {
                if (XmlErrora.equals("")) {
                    Toast.makeText(SignupActivity.this, ""+XmlError, Toast.LENGTH_LONG).show();
                }
                // Before the rows are applied, each input is reset to the neutral gray filter and
                // each error label is hidden with size 0 and empty text, so errors from a previous
                // attempt disappear.
                Drawable drawable_name = editText_signup_name.getBackground();
                drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                editText_signup_name.setBackground(drawable_name);
                textView_signup_name_error.setTextSize(0);
                textView_signup_name_error.setText("");
                textView_signup_name_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                editText_signup_email.setBackground(drawable_name);
                textView_signup_email_error.setTextSize(0);
                textView_signup_email_error.setText("");
                textView_signup_email_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                if (fb_user_id.equals("") && vk_user_id.equals("")) {
                    drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                    editText_signup_password.setBackground(drawable_name);
                    textView_signup_password_error.setTextSize(0);
                    textView_signup_password_error.setText("");
                    textView_signup_password_error.setTextColor(getResources().getColor(R.color.red_code_E00000));
                }

                drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                textView_signup_sex_id_error.setTextSize(0);
                textView_signup_sex_id_error.setText("");
                textView_signup_sex_id_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                textView_signup_birthday_error.setTextSize(0);
                textView_signup_birthday_error.setText("");
                textView_signup_birthday_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                drawable_name.setColorFilter(getResources().getColor(R.color.A0A0A0), PorterDuff.Mode.SRC_ATOP);
                textView_signup_ps_error.setTextSize(0);
                textView_signup_ps_error.setText("");
                textView_signup_ps_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                // Each error row is "field#message"
                String[] tdb = XmlErrora.split("\n");
                for (int i = 0; i <= tdb.length - 1;  i++) {
                    if (!tdb[i].equals("")) {
                        Log.d("error row", tdb[i]);
                        // A recognised row needs a '#', because the message is read from tdb2[1];
                        // text after a second '#' is cut off, and unknown field names are ignored.
                        String[] tdb2 = tdb[i].split("#");
                        if (tdb2[0].equals("name")) {
                            drawable_name.setColorFilter(getResources().getColor(R.color.red_code_E00000), PorterDuff.Mode.SRC_ATOP);
                            editText_signup_name.setBackground(drawable_name);
                            textView_signup_name_error.setTextSize(15);
                            textView_signup_name_error.setText(tdb2[1]);
                            textView_signup_name_error.setTextColor(getResources().getColor(R.color.red_code_E00000));
                        }

                        if (tdb2[0].equals("email")) {
                            drawable_name.setColorFilter(getResources().getColor(R.color.red_code_E00000), PorterDuff.Mode.SRC_ATOP);
                            editText_signup_email.setBackground(drawable_name);
                            textView_signup_email_error.setTextSize(15);
                            textView_signup_email_error.setText(tdb2[1]);
                            textView_signup_email_error.setTextColor(getResources().getColor(R.color.red_code_E00000));
                        }

                        if (tdb2[0].equals("password")) {
                            // The password error is applied only when the password field exists,
                            // in the same condition as the layout choice.
                            if (fb_user_id.equals("") && vk_user_id.equals("")) {
                                drawable_name.setColorFilter(getResources().getColor(R.color.red_code_E00000), PorterDuff.Mode.SRC_ATOP);
                                editText_signup_password.setBackground(drawable_name);
                                textView_signup_password_error.setTextSize(15);
                                textView_signup_password_error.setText(tdb2[1]);
                                textView_signup_password_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                            }
                        }
                        if (tdb2[0].equals("date_birthday")) {
                            textView_signup_birthday_error.setTextSize(15);
                            textView_signup_birthday_error.setText(tdb2[1]);
                            textView_signup_birthday_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                        }
                        if (tdb2[0].equals("ps")) {
                            textView_signup_ps_error.setTextSize(15);
                            textView_signup_ps_error.setText(tdb2[1]);
                            textView_signup_ps_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                        }
                        if (tdb2[0].equals("sex_id")) {
                            textView_signup_sex_id_error.setTextSize(15);
                            textView_signup_sex_id_error.setText(tdb2[1]);
                            textView_signup_sex_id_error.setTextColor(getResources().getColor(R.color.red_code_E00000));

                        }
                    }
                }
            } else {
                // No error and no session covers a failed request, a non-200 reply or a reply
                // without a session child.
                if (XmlSession.equals("")) {
                    Toast.makeText(SignupActivity.this, res.getString(R.string.error_session), Toast.LENGTH_LONG).show();
                } else {

                    // Saves the session with the typed name and email, the sex_id computed in
                    // downloadOneUrl and the birthday parts; mYear is stored as 0 when no year was
                    // known, and apply writes in the background.
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("session", XmlSession);
                    editor.putString("profile_name", String.valueOf(editText_signup_name.getText()));
                    editor.putString("profile_email", String.valueOf(editText_signup_email.getText()));

                    editor.putInt("profile_sex_id", sex_id);

                    editor.putInt("profile_birthday_d", mDay);
                    editor.putInt("profile_birthday_m", mMonth);
                    editor.putInt("profile_birthday_y", mYear);

                    editor.apply();

                    // Opens PhotosaddActivity without finishing this activity, so it stays on the
                    // back stack.
                    intent_site = new Intent(SignupActivity.this, PhotosaddActivity.class);
                    startActivity(intent_site);
                    Log.d("Signup", "ok");
                }
            }
        }
    }
}
