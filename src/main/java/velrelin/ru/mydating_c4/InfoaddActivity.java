/*
 * Loads the signed-in user's profile from the server into a form of text fields, spinners, radio
 * buttons and checkboxes, and posts the edited form back. onCreate binds the widgets, reads the
 * session from shared preferences and, when a network is connected, starts a DownloadPageTask with
 * the data URL; edit(View) starts one with the save URL. On the background thread, downloadOneUrl
 * picks load or save from the URL text: a load parses the first XML item into the Xml_* fields,
 * and a save sends every widget value as multipart form fields and keeps the reply in XmlResponse.
 * onPostExecute then reads XmlResponse to decide between filling the widgets and reporting the
 * save result, opening another screen on success. The two steps share state only through these
 * fields, and AsyncTask runs onPostExecute after doInBackground has returned, so the fields are
 * complete when they are read.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InfoaddActivity extends AppCompatActivity {
    /**
     * Opened in onCreate from the "APP_PREFERENCES" file and used only to read the stored session.
     */
    SharedPreferences mSettings;
    /**
     * Carries the mode and the outcome from the background step to onPostExecute: "get_data" after
     * a load reply with HTTP 200, the flattened server reply after a save, or "" after a caught
     * failure.
     */
    String XmlResponse = "";
    /**
     * Session text from the load reply. It stays "" unless the reply's first item has a session
     * child, and "" sends the user to the main screen.
     */
    String XmlSession = "";
    String Xml_greeting = "";
    String Xml_about = "";
    String Xml_about_you = "";
    String Xml_job = "";
    String Xml_bodytype_name = "";
    /**
     * Spinner position, not a server key: the save path sends getSelectedItemPosition as
     * bodytype_id, so the value round-trips as an index into the spinner's entries. The same holds
     * for the children, Education and Residence ids.
     */
    int Xml_bodytype_id = 0;
    String Xml_children_name = "";
    int Xml_children_id = 0;
    /**
     * 1 checks the first weight radio button and 2 the second. Any other value leaves both as the
     * layout set them.
     */
    int Xml_weight_type = 0;
    /**
     * The text "0" means no weight is stored, and the edit field is then left untouched.
     */
    String Xml_weight = "";
    int Xml_growth_type = 0;
    String Xml_growth = "";
    String Xml_facebook = "";
    String Xml_twitter = "";
    String Xml_Education_name = "";
    int Xml_Education_id = 0;
    String Xml_Residence_name = "";
    int Xml_Residence_id = 0;
    /**
     * Space-terminated tokens such as "mp1 mp3 ", the same format the save path builds from the
     * checkboxes.
     */
    String Xml_MeetingPurpose_ids = "";
    String Xml_LanguageKnowledge_ids = "";
    String Xml_LanguageKnowledge_other = "";
    /**
     * Read once in onCreate, "" when the preference is absent, and sent with both the load and the
     * save request.
     */
    String session;

    EditText EditText_profile_greeting;
    EditText EditText_profile_about;
    EditText EditText_profile_about_you;
    EditText EditText_profile_job;
    EditText EditText_profile_facebook;
    EditText EditText_profile_twitter;
    Spinner spinner_profile_Education;
    Spinner spinner_profile_Residence;
    Spinner spinner_profile_bodytype;
    Spinner spinner_profile_children;
    EditText EditText_profile_growth;
    EditText EditText_profile_weight;
    EditText EditText_profile_LanguageKnowledge_other;
    RadioButton RadioButton_profile_growth1;
    RadioButton RadioButton_profile_growth2;
    RadioButton RadioButton_profile_weight1;
    RadioButton RadioButton_profile_weight2;

    CheckBox checkBox_profile_lk1;
    CheckBox checkBox_profile_lk2;
    CheckBox checkBox_profile_lk3;
    CheckBox checkBox_profile_lk4;
    CheckBox checkBox_profile_lk5;
    CheckBox checkBox_profile_lk6;

    CheckBox checkBox_profile_mp1;
    CheckBox checkBox_profile_mp2;
    CheckBox checkBox_profile_mp3;
    CheckBox checkBox_profile_mp4;
    CheckBox checkBox_profile_mp5;
    CheckBox checkBox_profile_mp6;
    CheckBox checkBox_profile_mp7;
    CheckBox checkBox_profile_mp8;
    ConnectivityManager myConnMgr;
    /**
     * Captured once in onCreate. edit(View) reuses this snapshot instead of querying connectivity
     * again.
     */
    NetworkInfo networkinfo;
    Tracker mTracker; // трэкер для анатилики
    Resources res;
    Intent intent_site;
    /**
     * Copied from the "filter" extra, 0 when the extra is absent. It only chooses the screen
     * opened after a successful save.
     */
    int filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoadd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        res = getResources(); // для строк
        setTitle(res.getString(R.string.Anket)); // заголовок
        // запуск аналитики
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }
        // отправка статистики Google Analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            // Guarded by the same flag as the block above, so send is only called on a tracker
            // that was assigned.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("stat")
                    .setAction("stat")
                    .setLabel("infoadd") // действие текущей страницы
                    .build());
        }
        Intent intent_filter = getIntent(); // получаем intent
        filter = intent_filter.getIntExtra("filter", 0); // если 1 -> после сохранения возврат в настройки поиска
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // An empty session is still sent to the server. The load branch of onPostExecute then
        // redirects to the main screen if the reply carries no session.
        session = mSettings.getString("session", "");
        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checked here for the initial load and reused later by edit(View), so a network lost
        // after opening is not seen there.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        EditText_profile_greeting = (EditText) findViewById(R.id.editText_profile_greeting);
        EditText_profile_about = (EditText) findViewById(R.id.editText_profile_about);
        EditText_profile_about_you = (EditText) findViewById(R.id.editText_profile_about_you);
        EditText_profile_job = (EditText) findViewById(R.id.editText_profile_job);

        spinner_profile_bodytype = (Spinner) findViewById(R.id.spinner_profile_bodytype);
        spinner_profile_children = (Spinner) findViewById(R.id.spinner_profile_children);

        RadioButton_profile_weight1 = (RadioButton) findViewById(R.id.RadioButton_profile_weight1);
        RadioButton_profile_weight2 = (RadioButton) findViewById(R.id.RadioButton_profile_weight2);
        EditText_profile_weight = (EditText) findViewById(R.id.editText_profile_weight);

        RadioButton_profile_growth1 = (RadioButton) findViewById(R.id.RadioButton_profile_growth1);
        RadioButton_profile_growth2 = (RadioButton) findViewById(R.id.RadioButton_profile_growth2);
        EditText_profile_growth = (EditText) findViewById(R.id.editText_profile_growth);

        EditText_profile_facebook = (EditText) findViewById(R.id.editText_profile_facebook);
        EditText_profile_twitter = (EditText) findViewById(R.id.editText_profile_twitter);

        spinner_profile_Education = (Spinner) findViewById(R.id.spinner_profile_Education);
        spinner_profile_Residence = (Spinner) findViewById(R.id.spinner_profile_Residence);

        checkBox_profile_lk1 = (CheckBox) findViewById(R.id.checkBox_profile_lk1);
        checkBox_profile_lk2 = (CheckBox) findViewById(R.id.checkBox_profile_lk2);
        checkBox_profile_lk3 = (CheckBox) findViewById(R.id.checkBox_profile_lk3);
        checkBox_profile_lk4 = (CheckBox) findViewById(R.id.checkBox_profile_lk4);
        checkBox_profile_lk5 = (CheckBox) findViewById(R.id.checkBox_profile_lk5);
        checkBox_profile_lk6 = (CheckBox) findViewById(R.id.checkBox_profile_lk6);
        EditText_profile_LanguageKnowledge_other = (EditText) findViewById(R.id.editText_profile_LanguageKnowledge_other);

        checkBox_profile_mp1 = (CheckBox) findViewById(R.id.checkBox_profile_mp1);
        checkBox_profile_mp2 = (CheckBox) findViewById(R.id.checkBox_profile_mp2);
        checkBox_profile_mp3 = (CheckBox) findViewById(R.id.checkBox_profile_mp3);
        checkBox_profile_mp4 = (CheckBox) findViewById(R.id.checkBox_profile_mp4);
        checkBox_profile_mp5 = (CheckBox) findViewById(R.id.checkBox_profile_mp5);
        checkBox_profile_mp6 = (CheckBox) findViewById(R.id.checkBox_profile_mp6);
        checkBox_profile_mp7 = (CheckBox) findViewById(R.id.checkBox_profile_mp7);
        checkBox_profile_mp8 = (CheckBox) findViewById(R.id.checkBox_profile_mp8);

        // проверка есть ли интернет
        if (networkinfo != null && networkinfo.isConnected()) {
            // открыть страницу на сайте
            if (GlobalVars.test == 1) {
                // The URL must not contain "my/settings/profile", because downloadOneUrl uses that
                // text to choose the save path instead of the load path.
                new DownloadPageTask().execute("https://beta.appsite.example/api/get/user_data");
            } else {
                new DownloadPageTask().execute("https://appsite.example/api/get/user_data");
            }
        } else { // нет интернета
            // отображаем в тосте
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }


        // запрос разрешения на определение местоположения
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // диалог с пояснением перед запросом разрешения
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Shown only when fine location is not yet granted, independently of the network check
            // above, so the dialog and the profile load can run at the same time.
            dialog.setTitle(res.getString(R.string.Get_Permissions))
                    .setMessage(res.getString(R.string.Get_Permissions_Location))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // наши действия при отмене
                            Toast toast = Toast.makeText(InfoaddActivity.this, res.getString(R.string.Permissions_Not_Received), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // запрос разрешения
                            ActivityCompat.requestPermissions(InfoaddActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    43);
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    // результат запроса разрешения
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Enters the branch only for code 43 with exactly one granted result. Inside it, a missing
        // GET_ACCOUNTS grant returns before super is called. Every other case reaches the super
        // call below.
        if (requestCode == 43 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AccountManager manager = AccountManager.get(this);
            // проверяем разрешено ли приложению использовать аккаунт
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // редактирование и сохранение
    public void edit(View view) throws IOException {
        // проверка есть ли интернет
        if (networkinfo != null && networkinfo.isConnected()) {
            // редактировать страницу на сайте
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.appsite.example/my/settings/profile");
            } else {
                new DownloadPageTask().execute("https://appsite.example/my/settings/profile");
            }
        } else { // нет интернета
            // отображаем в тосте
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both requests run through this task. Its result type is unused: doInBackground returns null,
     * and all data travels through the activity's fields.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Any exception, including a parse failure, is printed and clears XmlResponse, so
                // onPostExecute shows an error instead of filling the form from stale fields.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
                XmlResponse = "";
            }
            // null reaches onPostExecute as its result parameter, which that method never reads.
            return null;
        }


        @Override
        protected void onPostExecute(List<String> result) {
            // The mode is inferred from XmlResponse: a load always sets it to "get_data" before
            // reading items, and a save overwrites it with the server reply. If a request fails,
            // XmlResponse is empty, the save branch runs, and an error toast with an empty message
            // is shown.
            Boolean edit = !XmlResponse.contains("get_data"); // если сохраняли данные, а не загружали их
            if (edit == true) {
                // Первый шаблон соответствия
                Pattern pat = Pattern.compile("<error>(.*)</error>");
                String value = "";
                Matcher matcher = pat.matcher(XmlResponse);
                // Only the last match survives the loop. With no error tag at all, value stays ""
                // and the error branch below shows an empty message.
                while (matcher.find()) {
                    value = matcher.group();
                    value = value.replaceAll("<error>", "");
                    value = value.replaceAll("</error>", "");
                }
                Log.d("Response", XmlResponse);

                // данные не сохранены, выписываем ошибку
                if (!value.equals("ok")) {
                    Toast.makeText(InfoaddActivity.this, res.getString(R.string.error) + ": " + value, Toast.LENGTH_SHORT).show();
                } else {// данные сохранены
                    Toast.makeText(InfoaddActivity.this, res.getString(R.string.data_save), Toast.LENGTH_SHORT).show();
                    Log.d("Infoadd", "ok");
                    // This activity is not finished here, so it stays on the back stack under
                    // whichever screen opens.
                    if (filter == 1) {
                        // переходим в настройки поиска
                        intent_site = new Intent(InfoaddActivity.this, UsersSettingActivity.class);
                        startActivity(intent_site);
                    } else {
                        // переходим в список пользователей
                        intent_site = new Intent(InfoaddActivity.this, UsersActivity.class);
                        intent_site.putExtra("sort", "date_vizit");
                        startActivity(intent_site);
                    }
                }
            } else { // начальная загрузка данных
                // There is no return after startActivity, so the form below is still filled while
                // the main screen opens.
                if (XmlSession.equals("")) {// сессии нет, идем на главный экран
                    intent_site = new Intent(InfoaddActivity.this, MainActivity.class);
                    intent_site.putExtra("mainpage", 1); // основной экран
                    startActivity(intent_site);
                }

                // заполняем
                EditText_profile_LanguageKnowledge_other.setText(Xml_LanguageKnowledge_other);
                EditText_profile_greeting.setText(Xml_greeting);
                EditText_profile_about.setText(Xml_about);
                EditText_profile_about_you.setText(Xml_about_you);
                EditText_profile_job.setText(Xml_job);
                EditText_profile_facebook.setText(Xml_facebook);
                EditText_profile_twitter.setText(Xml_twitter);
                // рост
                if (Xml_growth_type == 1) {
                    RadioButton_profile_growth1.setChecked(true);
                    RadioButton_profile_growth2.setChecked(false);
                } else if (Xml_growth_type == 2) {
                    RadioButton_profile_growth1.setChecked(false);
                    RadioButton_profile_growth2.setChecked(true);
                }
                // Growth arrives as text and is shown as is. Only the exact string "0" is treated
                // as empty.
                if (!Xml_growth.equals("0")) {
                    EditText_profile_growth.setText(Xml_growth);
                }
                // вес
                if (Xml_weight_type == 1) {
                    RadioButton_profile_weight1.setChecked(true);
                    RadioButton_profile_weight2.setChecked(false);
                } else if (Xml_weight_type == 2) {
                    RadioButton_profile_weight1.setChecked(false);
                    RadioButton_profile_weight2.setChecked(true);
                }
                if (!Xml_weight.equals("0")) {
                    EditText_profile_weight.setText(Xml_weight);
                }

                // setSelection takes the stored ids as positions. Reordering or inserting spinner
                // entries in the resources would shift which entry an old id selects.
                spinner_profile_children.setSelection(Xml_children_id);
                spinner_profile_bodytype.setSelection(Xml_bodytype_id);

                spinner_profile_Education.setSelection(Xml_Education_id);
                spinner_profile_Residence.setSelection(Xml_Residence_id);

                // чекбоксы
                if (Xml_LanguageKnowledge_ids.contains("lk1 ")) {
                    checkBox_profile_lk1.setChecked(true);
                }
                if (Xml_LanguageKnowledge_ids.contains("lk2 ")) {
                    checkBox_profile_lk2.setChecked(true);
                }
                if (Xml_LanguageKnowledge_ids.contains("lk3 ")) {
                    checkBox_profile_lk3.setChecked(true);
                }
                if (Xml_LanguageKnowledge_ids.contains("lk4 ")) {
                    checkBox_profile_lk4.setChecked(true);
                }
                if (Xml_LanguageKnowledge_ids.contains("lk5 ")) {
                    checkBox_profile_lk5.setChecked(true);
                }
                if (Xml_LanguageKnowledge_ids.contains("lk6 ")) {
                    checkBox_profile_lk6.setChecked(true);
                }

                if (Xml_MeetingPurpose_ids.contains("mp1 ")) {
                    checkBox_profile_mp1.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp2 ")) {
                    checkBox_profile_mp2.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp3 ")) {
                    checkBox_profile_mp3.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp4 ")) {
                    checkBox_profile_mp4.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp5 ")) {
                    checkBox_profile_mp5.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp6 ")) {
                    checkBox_profile_mp6.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp7 ")) {
                    checkBox_profile_mp7.setChecked(true);
                }
                if (Xml_MeetingPurpose_ids.contains("mp8 ")) {
                    checkBox_profile_mp8.setChecked(true);
                }
                Log.d("get_data", "ok");
            }
        }
    }

    /*запрос к сайту и разбор ответа */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Only the load path opens this stream. The save path leaves it null, so the finally block
        // has nothing to close there.
        InputStream inputStream = null;

        try {
            // если true - редактирование данных на сайте, а не загрузка
            Boolean edit = myurl.contains("my/settings/profile");
            // The URL text is the only signal of the mode. onPostExecute later infers the same
            // mode from XmlResponse instead.
            if (edit == true) {
                // какая радиокнопка нажата ?
                int profile_growth = 0;
                if (RadioButton_profile_growth1.isChecked()) {
                    profile_growth = 1;
                } else if (RadioButton_profile_growth2.isChecked()) {
                    profile_growth = 2;
                }

                int profile_weight = 0;
                if (RadioButton_profile_weight1.isChecked()) {
                    profile_weight = 1;
                } else if (RadioButton_profile_weight2.isChecked()) {
                    profile_weight = 2;
                }

                // Builds the space-terminated token list the load branch matches. For example,
                // boxes 1 and 3 checked give "lk1 lk3 ", and no box checked gives "".
                String profile_LanguageKnowledge_ids = "";
                if (checkBox_profile_lk1.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk1 ";
                }
                if (checkBox_profile_lk2.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk2 ";
                }
                if (checkBox_profile_lk3.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk3 ";
                }
                if (checkBox_profile_lk4.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk4 ";
                }
                if (checkBox_profile_lk5.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk5 ";
                }
                if (checkBox_profile_lk6.isChecked()) {
                    profile_LanguageKnowledge_ids = profile_LanguageKnowledge_ids + "lk6 ";
                }

                // Same scheme for the eight meeting-purpose boxes. For example, boxes 2 and 8 give
                // "mp2 mp8 ".
                String profile_MeetingPurpose_ids = "";
                if (checkBox_profile_mp1.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp1 ";
                }
                if (checkBox_profile_mp2.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp2 ";
                }
                if (checkBox_profile_mp3.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp3 ";
                }
                if (checkBox_profile_mp4.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp4 ";
                }
                if (checkBox_profile_mp5.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp5 ";
                }
                if (checkBox_profile_mp6.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp6 ";
                }
                if (checkBox_profile_mp7.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp7 ";
                }
                if (checkBox_profile_mp8.isChecked()) {
                    profile_MeetingPurpose_ids = profile_MeetingPurpose_ids + "mp8 ";
                }

                String charset = "UTF-8";
                String requestURL = myurl;
                // Every form value is added as a separate field before finish(). Text fields are
                // sent through String.valueOf of their Editable, so empty inputs go as "".
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                multipart.addFormField("xml", "1");
                multipart.addFormField("gzip", "1");
                multipart.addFormField("lang", res.getString(R.string.language_key));
                multipart.addFormField("session", session);
                multipart.addFormField("greeting", String.valueOf(EditText_profile_greeting.getText()));
                multipart.addFormField("about", String.valueOf(EditText_profile_about.getText()));
                multipart.addFormField("about_you", String.valueOf(EditText_profile_about_you.getText()));
                multipart.addFormField("job", String.valueOf(EditText_profile_job.getText()));
                // Both the visible entry text and its position are sent. getSelectedItem returns
                // null when the spinner has no selection, and the NullPointerException from
                // toString escapes to doInBackground, which clears XmlResponse.
                multipart.addFormField("bodytype_name", spinner_profile_bodytype.getSelectedItem().toString());
                multipart.addFormField("bodytype_id", String.valueOf(spinner_profile_bodytype.getSelectedItemPosition()));
                multipart.addFormField("children_name", spinner_profile_children.getSelectedItem().toString());
                multipart.addFormField("children_id", String.valueOf(spinner_profile_children.getSelectedItemPosition()));
                multipart.addFormField("weight_type", String.valueOf(profile_weight));
                multipart.addFormField("weight", String.valueOf(EditText_profile_weight.getText()));
                multipart.addFormField("growth_type", String.valueOf(profile_growth));
                multipart.addFormField("growth", String.valueOf(EditText_profile_growth.getText()));
                multipart.addFormField("facebook", String.valueOf(EditText_profile_facebook.getText()));
                multipart.addFormField("twitter", String.valueOf(EditText_profile_twitter.getText()));
                multipart.addFormField("Education_name", spinner_profile_Education.getSelectedItem().toString());
                multipart.addFormField("Education_id", String.valueOf(spinner_profile_Education.getSelectedItemPosition()));
                multipart.addFormField("Residence_name", spinner_profile_Residence.getSelectedItem().toString());
                multipart.addFormField("Residence_id", String.valueOf(spinner_profile_Residence.getSelectedItemPosition()));

                multipart.addFormField("MeetingPurpose_ids", profile_MeetingPurpose_ids);
                multipart.addFormField("LanguageKnowledge_ids", profile_LanguageKnowledge_ids);
                multipart.addFormField("LanguageKnowledge_other", String.valueOf(EditText_profile_LanguageKnowledge_other.getText()));

                // The list returned by finish() is the only reply data used. No XML parsing is
                // done on the save path.
                List<String> response = multipart.finish();
                // String.valueOf of a list gives its elements joined as "[line1, line2]".
                // onPostExecute searches this text for the error tag and for "get_data".
                XmlResponse = String.valueOf(response);
                Log.d("response", "" + response);
            } else {
                // Load path: a form-encoded POST whose XML reply is parsed with XPath.
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 100000 ms, that is 100 seconds each.
                conn.setReadTimeout(100000 /* milliseconds */);
                conn.setConnectTimeout(100000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // With session "abc", the body becomes "&xml=1&gzip=1&session=abc&lang=" followed
                // by the encoded language key, then
                // "&activity=class+velrelin.ru.mydating_c4.InfoaddActivity". The leading "&"
                // yields an empty first pair, and URLEncoder turns the space from Class.toString
                // into "+".
                String dataurl = "";
                dataurl = dataurl + "&xml=1";
                dataurl = dataurl + "&gzip=1";
                dataurl = dataurl + "&session=" + URLEncoder.encode(session, "UTF-8");
                dataurl = dataurl + "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
                dataurl = dataurl + "&activity=" + URLEncoder.encode(String.valueOf(getClass()), "UTF-8");
                Log.d("dataurl", "request prepared");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                // After URL-encoding, every character in the body is ASCII, so the writer's
                // default charset does not change the bytes.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(dataurl);
                wr.flush();
                // Blocks until the status line arrives. Any status other than 200 skips parsing,
                // leaving XmlResponse and the Xml_* fields as they were.
                int response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    Log.d("xml", "http_ok");
                    inputStream = conn.getInputStream();
                    InputSource inputSrc = new InputSource(inputStream);
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    String expression = "//item";
                    // XPath reads the stream directly. Malformed XML raises
                    // XPathExpressionException, which is not an IOException, so it propagates to
                    // doInBackground rather than the catch below.
                    NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                    // Set before the items are checked, so a 200 reply with no item still counts
                    // as a load, and the form is filled from the fields' initial values.
                    XmlResponse = "get_data";
                    if (nodes != null && nodes.getLength() > 0) {
                        Log.d("My", "obr");
                        int len = nodes.getLength();
                        for (int i = 0; i < len; i++) {
                            Node node = nodes.item(i);
                            // Only the first item is read. Any further items are iterated but
                            // skipped.
                            if (i == 0) {
                                // Walks direct children only, matching by element name. Whitespace
                                // text nodes are named "#text" and match no branch.
                                for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
                                    if ("greeting".equals(ch.getNodeName())) {
                                        Xml_greeting = ch.getTextContent();
                                    }
                                    if ("about".equals(ch.getNodeName())) {
                                        Xml_about = ch.getTextContent();
                                    }
                                    if ("about_you".equals(ch.getNodeName())) {
                                        Xml_about_you = ch.getTextContent();
                                    }
                                    if ("job".equals(ch.getNodeName())) {
                                        Xml_job = ch.getTextContent();
                                    }
                                    if ("bodytype_name".equals(ch.getNodeName())) {
                                        Xml_bodytype_name = ch.getTextContent();
                                    }
                                    if ("bodytype_id".equals(ch.getNodeName())) {
                                        // parseInt throws NumberFormatException on empty or
                                        // non-numeric text. It is not an IOException, so it
                                        // escapes this method and is caught in doInBackground,
                                        // which clears XmlResponse. Fields parsed before it keep
                                        // their new values, and later ones keep their old ones.
                                        Xml_bodytype_id = Integer.parseInt(ch.getTextContent());
                                    }
                                    if ("children_name".equals(ch.getNodeName())) {
                                        Xml_children_name = ch.getTextContent();
                                    }
                                    if ("children_id".equals(ch.getNodeName())) {
                                        Xml_children_id = Integer.parseInt(ch.getTextContent());
                                    }
                                    if ("weight_type".equals(ch.getNodeName())) {
                                        Xml_weight_type = Integer.parseInt(ch.getTextContent());
                                    }
                                    if ("weight".equals(ch.getNodeName())) {
                                        Xml_weight = ch.getTextContent();
                                    }
                                    if ("growth_type".equals(ch.getNodeName())) {
                                        Xml_growth_type = Integer.parseInt(ch.getTextContent());
                                    }
                                    if ("growth".equals(ch.getNodeName())) {
                                        Xml_growth = ch.getTextContent();
                                    }
                                    if ("facebook".equals(ch.getNodeName())) {
                                        Xml_facebook = ch.getTextContent();
                                    }
                                    if ("twitter".equals(ch.getNodeName())) {
                                        Xml_twitter = ch.getTextContent();
                                    }

                                    // If the first item lacks a session element, XmlSession keeps
                                    // its previous value, "" on a first load, and onPostExecute
                                    // redirects to the main screen.
                                    if ("session".equals(ch.getNodeName())) {
                                        XmlSession = ch.getTextContent();
                                        Log.d("session", "received");
                                    }
                                    if ("Residence_name".equals(ch.getNodeName())) {
                                        Xml_Residence_name = ch.getTextContent();
                                    }
                                    if ("Residence_id".equals(ch.getNodeName())) {
                                        Xml_Residence_id = Integer.parseInt(ch.getTextContent());
                                    }

                                    if ("Education_name".equals(ch.getNodeName())) {
                                        Xml_Education_name = ch.getTextContent();
                                    }
                                    if ("Education_id".equals(ch.getNodeName())) {
                                        Xml_Education_id = Integer.parseInt(ch.getTextContent());
                                    }

                                    if ("MeetingPurpose_ids".equals(ch.getNodeName())) {
                                        Xml_MeetingPurpose_ids = ch.getTextContent();
                                    }
                                    if ("LanguageKnowledge_ids".equals(ch.getNodeName())) {
                                        Xml_LanguageKnowledge_ids = ch.getTextContent();
                                    }
                                    if ("LanguageKnowledge_other".equals(ch.getNodeName())) {
                                        Xml_LanguageKnowledge_other = ch.getTextContent();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // the reply of an earlier request must not stand for this one
            XmlResponse = "";
        } finally {
            // close can itself throw an IOException, which is not caught here and reaches the
            // catch in doInBackground.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
