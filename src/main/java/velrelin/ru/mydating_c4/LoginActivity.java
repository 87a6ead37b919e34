package velrelin.ru.mydating_c4;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
 * Вход по e-mail и паролю. С сессией в ответе она сохраняется и открывается список
 * пользователей; иначе показывается ошибка сервера.
 */
public class LoginActivity extends AppCompatActivity {
    EditText editText_login_email;
    EditText editText_login_password;
    TextView textView_login_error;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    Resources res;
    ProgressDialog pDialog;
    Intent intent_site;
    SharedPreferences mSettings;
    Tracker mTracker;
    String email = "", password = "";
    String XmlSession = "";
    String XmlError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);

        res = getResources();

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        editText_login_email = (EditText) findViewById(R.id.editText_login_email);
        editText_login_password = (EditText) findViewById(R.id.editText_login_password);
        textView_login_error = (TextView) findViewById(R.id.textView_login_error);
    }

    public void login(View view) {
        // the fields are read here, on the UI thread; the task only sends them
        email = String.valueOf(editText_login_email.getText());
        password = String.valueOf(editText_login_password.getText());
        textView_login_error.setText("");

        if (res.getInteger(R.integer.google_analytics_flag) == 1)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("stat").setAction("stat").setLabel("login").build());

        if (networkinfo != null && networkinfo.isConnected()) {
            pDialog.show();
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.service.example/api/dating/login");
            } else {
                new DownloadPageTask().execute("https://service.example/api/dating/login");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    //забыли пароль
    public void restore(View view) {
        intent_site = new Intent(this, RestoreActivity.class);
        startActivity(intent_site);
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        XmlSession = "";
        XmlError = "";
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            String dataurl = "";
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&email=" + URLEncoder.encode(email, "UTF-8");
            dataurl += "&password=" + URLEncoder.encode(password, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // the body carries the password, so only the address is logged
            Log.d("dataurl", myurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = conn.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if (nodes != null && nodes.getLength() > 0) {
                    // only the first <item> (the header) is read
                    Node n = nodes.item(0);
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if ("session".equals(c.getNodeName())) {
                            XmlSession = c.getTextContent();
                        }
                        if ("error".equals(c.getNodeName())) {
                            XmlError = c.getTextContent();
                        }
                    }
                }
            } else {
                String Err = conn.getResponseMessage() + " . " + "Error Code : " + response;
                Log.d("login", Err);
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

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
            pDialog.hide();

            if (!XmlSession.equals("")) {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("session", XmlSession);
                editor.apply();
                Log.d("Login", "ok");

                intent_site = new Intent(LoginActivity.this, UsersActivity.class);
                intent_site.putExtra("sort", "date_vizit");
                startActivity(intent_site);
            } else {
                // no reply at all leaves the error empty: a general message is shown then
                String error = XmlError.equals("") ? res.getString(R.string.login_error) : XmlError;
                textView_login_error.setText(error);
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // the dialog belongs to this window
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }
}
