/*
 * Shows the start screen, restores a saved session and asks the server for the user's data: a
 * valid session opens the user list, and otherwise the user can sign in with Facebook or VK. After
 * a social sign-in, the same request is sent again with that provider's token. The profile fields
 * gathered from the social API then go to the signup screen. onCreate or a social callback starts
 * DownloadPageTask, whose background step calls downloadOneUrl. That method fills the Xml fields
 * and the error flag, which onPostExecute then reads on the main thread to choose the next screen.
 * The Xml fields, the fb_ and vk_ fields and the progress dialog are shared by all these
 * callbacks, so a callback must store its token and user id before it starts the task.
 */
package velrelin.ru.mydating_c4;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity {
    int region_num;

    String region_name="";
    String region_name2="";
    String region_name3="";

    String fb_session="";

    /**
     * Read from preferences in onCreate and sent URL-encoded with every request; on a first run it
     * is empty, so the server gets an empty session value.
     */
    String session="";

    /**
     * Reset to empty at the start of each HTTP 200 parse, then set from the first item element's
     * status and message children when present.
     */
    String XmlStatus="";
    String XmlMessage="";
    /**
     * Non-empty only when the last HTTP 200 reply's first item had a session child; onPostExecute
     * then saves it and opens the user list instead of the signup screen.
     */
    String XmlSession="";
    /**
     * Setting one of these flags clears the other, so the latest social sign-in decides;
     * downloadOneUrl also overwrites them when the reply has an fb_login or vk_login element.
     * onPostExecute checks XmlSession first, so a valid session always wins over a social sign-up.
     */
    int XmlFb_login=0;
    int XmlVk_login=0;
    /**
     * Reset to 0 at the start of each background run and set to 1 on an I/O failure or any
     * exception thrown out of downloadOneUrl; a non-200 status does not set it, and then the Xml
     * fields keep their earlier values.
     */
    int error=0;

    Intent intent_site;

    Tracker mTracker;

    AdRequest adRequesti;
    private InterstitialAd interstitial;

    /**
     * Private preferences file whose "session" key is read in onCreate and written in
     * onPostExecute.
     */
    SharedPreferences mSettings;

    CallbackManager callbackManager;

    /**
     * One non-cancelable dialog shared by onCreate, both social callbacks and the task; callers
     * check isShowing before show or hide, so repeated starts do not stack dialogs.
     */
    ProgressDialog pDialog;

    Resources res;

    /**
     * Filled by the Facebook callback: the token right after login, the rest from the /me reply; a
     * field missing from the reply keeps its previous value, which starts empty.
     */
    String fb_access_token="";
    String fb_user_id="";
    String fb_first_name="";
    String fb_gender="";
    String fb_email="";
    String fb_birthday="";
    /**
     * 1 when the Facebook gender is exactly "male", 2 for any other gender string, and 0 if no
     * gender was ever read.
     */
    int fb_sex_id=0;

    /**
     * Filled in onActivityResult from the current VK token and the account.getProfileInfo reply.
     */
    String vk_access_token="";
    String vk_user_id="";
    String vk_first_name="";
    String vk_gender="";
    String vk_email="";
    String vk_birthday="";
    /**
     * After parsing, VK sex code 2 becomes 1 and any other code becomes 2, matching the Facebook
     * values; it stays 0 until a reply is parsed.
     */
    int vk_sex_id=0;

    /**
     * Assigned only when language_key is "ru"; in any other language the view is hidden and this
     * field stays null.
     */
    TextView vk_button;
    LoginButton loginButton;

    private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    private static final String G_PLUS_SCOPE ="oauth2:https://www.googleapis.com/auth/plus.me";
    private static final String USERINFO_SCOPE =
            "https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Joins the three scopes with single spaces, putting the plus.me scope with its oauth2: prefix
     * first.
     */
    private static final String SCOPES = G_PLUS_SCOPE +" "+USERINFO_SCOPE +" "+EMAIL_SCOPE;

    /**
     * Held as a field so the Facebook and VK callbacks can check connectivity again later; each of
     * those checks overwrites networkinfo.
     */
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before setContentView, because the layout holds the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        res =  getResources();

        setContentView(R.layout.activity_main);

        // getLoginDetails creates callbackManager here; onActivityResult forwards non-VK results
        // to it, so this must run before any login result can arrive.
        loginButton = (LoginButton)findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile, email, user_birthday, user_friends"));

        // Callback registration
        getLoginDetails(loginButton);

        //если язык не русский, скрываем кнопку вконтакте
        if(!res.getString(R.string.language_key).equals("ru")) {
            // The VK button is hidden unless language_key is "ru", so vk_login can only be clicked
            // in Russian.
            findViewById(R.id.vk_button).setVisibility(View.GONE);
        } else {
            //вконтакте
            vk_button = (TextView) findViewById(R.id.vk_button);
        }

        //progressDialog
        pDialog = new ProgressDialog(MainActivity.this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        setTitle(R.string.app_name);
        ((TextView) findViewById(R.id.textView_main)).setText(R.string.region_name);

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag)==1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        if (res.getInteger(R.integer.google_analytics_flag)==1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("stat")
                    .setAction("stat")
                    .setLabel("main")
                    .build());
        }

        Intent intent = getIntent();
        intent.getIntExtra("mainpage", 0);

        //проверяем подключение к интернету и запускаем парсинг
        myConnMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // The Facebook and VK callbacks read the network state again before their requests.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        // getString returns the empty default when no session has ever been saved.
        mSettings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        session = mSettings.getString("session","");
        // Cleared so that only a session returned by this request can trigger the jump to the user
        // list.
        XmlSession="";

        //если включен интернет запускаем парсинг
        Log.d("network", "network");
        // Shown before the connectivity check; it is hidden either in the else branch below or in
        // onPostExecute once the task ends.
        if (!pDialog.isShowing())
            pDialog.show();
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test equal to 1 selects the beta host; any other value uses the
            // production host.
            if (GlobalVars.test==1)
                new DownloadPageTask().execute("https://beta.service.example/api/get/user_data");
            else
                new DownloadPageTask().execute("https://www.service.example/api/get/user_data");
        } else {
            // Without a connection no task starts, so the dialog is hidden here and the user stays
            // on this screen.
            pDialog.hide();
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs downloadOneUrl off the main thread, then decides on the main thread from the fields it
     * set; the list result is always null and unused.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Cleared at the start of each run so a failure from an earlier request does not block
            // this one.
            error=0;
            try {
                //запуск парсинга одной страницы
                downloadOneUrl(urls[0]);
            } catch (Exception e) {e.printStackTrace(); error=1;}
            // Any error is caught in doInBackground and sets error, so onPostExecute still runs,
            // shows it and stays on this screen.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // Hidden before routing, so it is also gone when no branch below matches and the user
            // stays here.
            if (pDialog.isShowing())
                pDialog.hide();

            // Checked first, so on an error no navigation happens even if Xml fields from an
            // earlier reply are still set.
            if (error==1) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }

            // Order of checks: error, then session, then Facebook, then VK. For example, a reply
            // with session "abc" and fb_login 1 opens the user list, not signup.
            if (!XmlSession.equals("")) {
                //переход сразу на страницу со списком пользователей
                SharedPreferences.Editor editor = mSettings.edit();
                // apply writes the preference in the background, so later launches read this
                // session in onCreate.
                editor.putString("session", XmlSession);
                editor.apply();
                Log.d("session_ok","session_ok");

                intent_site = new Intent(MainActivity.this, UsersActivity.class);
                // The user list is opened sorted by "date_vizit".
                intent_site.putExtra("sort", "date_vizit");
                startActivity(intent_site);

            } else if (XmlFb_login==1) {
                //переход на страницу регистрации с фейсбука, заполнение данных

                intent_site = new Intent(MainActivity.this, SignupActivity.class);
                // The user_ keys are the same in the VK branch, so SignupActivity reads one set of
                // profile extras whichever provider was used.
                intent_site.putExtra("fb_access_token", fb_access_token);
                intent_site.putExtra("fb_user_id", fb_user_id);
                intent_site.putExtra("user_name", fb_first_name);
                intent_site.putExtra("user_sex_id", fb_sex_id);
                intent_site.putExtra("user_email", fb_email);
                intent_site.putExtra("user_birthday", fb_birthday);
                startActivity(intent_site);

            } else if (XmlVk_login==1) {
                //переход на страницу регистрации вконтакте, заполнение данных

                intent_site = new Intent(MainActivity.this, SignupActivity.class);
                // Values come from onActivityResult; a field that the VK reply lacked is sent as
                // its default, empty or 0.
                intent_site.putExtra("vk_access_token", vk_access_token);
                intent_site.putExtra("vk_user_id", vk_user_id);
                intent_site.putExtra("user_name", vk_first_name);
                intent_site.putExtra("user_sex_id", vk_sex_id);
                intent_site.putExtra("user_email", vk_email);
                intent_site.putExtra("user_birthday", vk_birthday);
                startActivity(intent_site);

            }

        }
    }

    //переход на страницу регистрации аккаунта
    public void signup(View view) {
        // Opens signup with no extras, unlike the social sign-in branches of onPostExecute.
        intent_site = new Intent(this, SignupActivity.class);
        startActivity(intent_site);
    }

    //переход на страницу входа в аккаунт
    public void login(View view) {
        intent_site = new Intent(this, LoginActivity.class);
        startActivity(intent_site);
    }

    public void vk_login(View v) {
        // Asks for the photos and email scopes; the result comes back through onActivityResult.
        VKSdk.login(this, "photos", "email");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        boolean result = false;

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_about) {
            intent_site = new Intent(this, AboutActivity.class);
            startActivity(intent_site);
            result = true;
        } else {
            // Items other than About go to the default handling, and its result is returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Posts a form to myurl and parses the XML reply into the Xml fields, reading only the first
     * item element. IOException is caught here and sets error, while other exceptions, such as a
     * bad number or an XPath failure, reach doInBackground's catch.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100 000 ms, so a stalled server can keep the dialog up for up to
            // 100 seconds per phase.
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // The body starts with "&", giving for example
            // "&xml=1&gzip=1&session=&fb_user_id=&...&lang=ru" on a first run before any social
            // sign-in.
            String data="";

            data += "&xml=1";
            data += "&gzip=1";
            // Each value is URL-encoded, so a "&" or "=" inside a token cannot split the form
            // fields; empty values are sent as empty strings.
            data += "&session=" + URLEncoder.encode(session, "UTF-8");
            //параметры авторизации facebook
            data += "&fb_user_id=" + URLEncoder.encode(fb_user_id, "UTF-8");
            data += "&fb_access_token=" + URLEncoder.encode(fb_access_token, "UTF-8");
            //параметры авторизации вконтакте
            data += "&vk_user_id=" + URLEncoder.encode(vk_user_id, "UTF-8");
            data += "&vk_access_token=" + URLEncoder.encode(vk_access_token, "UTF-8");
            //параметр языка
            data += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            Log.d("url",myurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);

            // The writer uses the platform default charset; flush pushes the body out before
            // getResponseCode reads the reply.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout expires.
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                Log.d("xml","http_ok");
                is = conn.getInputStream();

                // XPath parses the whole stream as a DOM document before evaluating the
                // expression.
                InputSource inputSrc = new InputSource(is);

                //получаем статус, сообщение, сессию
                XPath xpath = XPathFactory.newInstance().newXPath();
                // "//item" matches item elements at any depth, but the loop below only reads the
                // one at index 0.
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                Node node;

                // Reset before parsing, so a reply without these children leaves them empty; the
                // fb_login and vk_login flags are not reset here.
                XmlStatus = "";
                XmlMessage = "";
                XmlSession = "";
                if (nodes != null && nodes.getLength()>0) {
                    Log.d("My", "obr");
                    int len = nodes.getLength();
                    for (int i = 0; i < len; i++) {
                        node = nodes.item(i);
                        // Only the first item is read, and children with other names are ignored.
                        if (i==0) {
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if ("status".equals(child.getNodeName())) {
                                    XmlStatus = child.getTextContent();
                                }
                                if ("message".equals(child.getNodeName())) {
                                    XmlMessage = child.getTextContent();
                                }
                                if ("session".equals(child.getNodeName())) {
                                    XmlSession = child.getTextContent();
                                    Log.d("XmlSession","received");
                                }
                                if ("fb_login".equals(child.getNodeName())) {
                                    // parseInt turns "1" into 1; non-numeric text throws
                                    // NumberFormatException, which is not an IOException and so
                                    // reaches doInBackground's catch, setting error to 1.
                                    XmlFb_login = Integer.parseInt(child.getTextContent());
                                }
                                if ("vk_login".equals(child.getNodeName())) {
                                    XmlVk_login = Integer.parseInt(child.getTextContent());
                                }
                            }
                        }
                    }
                }

            } else {
                String data_error = conn.getResponseMessage() + " . " + "Error Code : " + response;
            }

            // Reached only when no exception was thrown; the input stream is closed in finally
            // either way.
            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            error=1;
        } finally {
            // is stays null when the status was not 200 or the connection failed, so there is
            // nothing to close then.
            if (is != null) {
                is.close();
            }
        }
    }


    //facebook авторизация
    protected void getLoginDetails(LoginButton login_button){
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        login_button.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult login_result) {
                //получаем код авторизации
                fb_access_token = String.valueOf(login_result.getAccessToken().getToken());
                Log.d("fb_access_token","received");
                //запускаем дата диалог
                pDialog.show();

                // Its reply is only logged; the profile fields come from the second request below.
                GraphRequest request2 = new GraphRequest(
                        login_result.getAccessToken(),
                        "/me",
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                /* handle the result */
                                JSONObject json= response.getJSONObject();
                                Log.d("rawName","="+response.getJSONObject());

                            }
                        }
                );
                request2.executeAsync();
                //получаем данные профиля
                String declinedPermissions = String.valueOf(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
                Log.d("ttt", declinedPermissions);
                // Asks for the fields named in the parameters bundle set below; the server request
                // starts only from this callback.
                GraphRequest request = GraphRequest.newMeRequest(
                        login_result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // если открыт диалог то скрываем его перед открытием нового диалога
                                if (pDialog.isShowing())
                                    pDialog.hide();

                                JSONObject fb_data= response.getJSONObject();
                                //получаем имя
                                Log.d("rawName2", "=" + response.getJSONObject());
                                try {
                                    // Each field is read in its own try, so one missing field
                                    // leaves its earlier value and the rest still parse.
                                    fb_first_name = (String) fb_data.get("first_name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //получаем пол
                                try {
                                    fb_gender = fb_data.getString("gender");
                                    // For example "male" gives 1 and "female" gives 2; any other
                                    // string also gives 2.
                                    if (fb_gender.equals("male"))
                                        fb_sex_id=1;
                                    else
                                        fb_sex_id=2;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //получаем e-mail
                                try {
                                    fb_email = fb_data.getString("email");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //получаем день рождения
                                try {
                                    fb_birthday = fb_data.getString("birthday");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                //получаем id
                                try {
                                    fb_user_id = fb_data.getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("act fb_user_id","="+fb_user_id);
                                Log.d("act fb_access_token","="+!fb_access_token.equals(""));

                                //если данные существуют то запускаем авторизацию на сервере
                                if (!fb_user_id.equals("") && !fb_access_token.equals("")) {
                                    Log.d("fb_first_name","="+fb_first_name);
                                    //запускаем дата диалог
                                    if (!pDialog.isShowing())
                                        pDialog.show();

                                    // Set before the task starts, so onPostExecute picks the
                                    // Facebook branch unless the reply holds a session or the
                                    // reply's own fb_login or vk_login values override these
                                    // flags.
                                    XmlFb_login=1;
                                    XmlVk_login=0;

                                    //если включен интернет запускаем парсинг
                                    Log.d("network", "network");
                                    networkinfo = myConnMgr.getActiveNetworkInfo();
                                    if (networkinfo != null && networkinfo.isConnected()) {
                                        if (GlobalVars.test==1) {
                                            // Sent to the fb_login path, with the Facebook id and
                                            // token added to the form by downloadOneUrl.
                                            new DownloadPageTask().execute("https://beta.service.example/api/get/user_data/fb_login");
                                        } else {
                                            new DownloadPageTask().execute("https://www.service.example/api/get/user_data/fb_login");
                                        }
                                    } else {
                                        pDialog.hide();
                                        Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                    }


                                }

                            }
                        });

                //параметры запроса
                Bundle parameters = new Bundle();
                // Without this list the Graph API returns only default fields, and gender, email
                // and birthday would be missing.
                parameters.putString("fields", "id,name,first_name,last_name,gender,email,birthday");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    //вконтакте авторизация ответ
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not from VK login; only then is
        // it passed to the superclass and to the Facebook callbackManager.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                Log.d("tabs", "auth ok");
                VKAccessToken.tokenFromSharedPreferences(MainActivity.this, "VK_ACCESS_TOKEN");
                // Token, email and user id are all read from the current VK token.
                vk_access_token=VKAccessToken.currentToken().accessToken;

                VKParameters parameters = VKParameters.from("access_token", vk_access_token);

                //получаем email
                vk_email = VKAccessToken.currentToken().email;
                //получаем id
                vk_user_id = VKAccessToken.currentToken().userId;

                Log.d("tags", vk_email+"-"+vk_user_id);

                // Making new Request
                VKRequest request = new VKRequest("account.getProfileInfo", parameters);
                // Getting parsed response

                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        try {
                            //обработку JSON
                            JSONObject jsonobject = response.json.getJSONObject("response");
                            Log.d("tags",""+jsonobject);

                            //имя
                            try {
                                vk_first_name = jsonobject.getString("first_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //день рождения
                            try {
                                vk_birthday = jsonobject.getString("bdate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // пол
                            try {
                                // VK code 2 gives 1 and codes 1 or 0 give 2; for example "2"
                                // becomes 1.
                                vk_sex_id = Integer.parseInt(jsonobject.getString("sex"));
                                if (vk_sex_id==2)
                                    vk_sex_id = 1;
                                else
                                    vk_sex_id = 2;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d("TAGS", "------------" + vk_first_name + "-" + vk_birthday + "-" + vk_sex_id);

                            Log.d("act vk_user_id", "=" + vk_user_id);
                            Log.d("act vk_access_token", "=" + !vk_access_token.equals(""));

                            //если данные существуют то запускаем авторизацию на сервере
                            if (!vk_user_id.equals("") && !vk_access_token.equals("")) {
                                //запускаем дата диалог
                                if (!pDialog.isShowing())
                                    pDialog.show();

                                // Set before the task starts, so onPostExecute opens VK signup
                                // unless the reply has a session or its own flag values.
                                XmlVk_login=1;
                                XmlFb_login=0;

                                //если включен интернет запускаем парсинг
                                Log.d("network", "network");
                                networkinfo = myConnMgr.getActiveNetworkInfo();
                                if (networkinfo != null && networkinfo.isConnected()) {
                                    if (GlobalVars.test==1)
                                        new DownloadPageTask().execute("https://beta.service.example/api/get/user_data/vk_login");
                                    else
                                        new DownloadPageTask().execute("https://www.service.example/api/get/user_data/vk_login");

                                } else {
                                    pDialog.hide();
                                    // A local Resources is needed because inside onResult the name
                                    // res refers to the VKAccessToken parameter, not the activity
                                    // field.
                                    Resources res = getResources();
                                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
                Log.d("tabs", "auth error");
            }

        })) {
            // Non-VK results reach the Facebook callbackManager, which delivers the LoginButton's
            // result to the callback registered in getLoginDetails.
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }


}
