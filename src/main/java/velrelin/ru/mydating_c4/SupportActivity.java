/*
 * Runs a support-message screen: the user types a message, which the launching intent can pre-fill
 * as an account-deletion request, and submit sends it to the backend. submit checks connectivity
 * and starts DownloadPageTask. The task calls downloadOneUrl on a worker thread, which POSTs the
 * message with the stored session, rating, delete flag and language, then reads the first <item>
 * of the XML reply. Results pass back to onPostExecute on the UI thread only through the shared
 * fields error, XmlMessage and XmlSession. onPostExecute shows an error toast, or opens
 * MainActivity when no session came back and then confirms the send.
 */
package velrelin.ru.mydating_c4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class SupportActivity extends AppCompatActivity  {

    String XmlMessage = "";
    /**
     * Holds the text of the <session> child of the first <item> in a reply; onPostExecute treats
     * an empty value as the cue to open MainActivity.
     */
    String XmlSession = "";
    /**
     * Read from shared preferences in onCreate (empty when none is stored) and sent with every
     * request.
     */
    String session = "";
    /**
     * Comes from the "rating" intent extra, or is empty when the extra is absent.
     */
    String rating ="";
    /**
     * Holds the "delete" intent extra, 0 by default; 1 switches the screen texts to the
     * account-deletion wording, and the value is always sent as the delete field.
     */
    int delete = 0;
    /**
     * Written on the worker thread and read in onPostExecute: reset to 0 at the start of each run
     * and set to 1 on any exception.
     */
    int error = 0;
    EditText editText_supprt_msg;

    Intent intent_site;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    SharedPreferences mSettings;

    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        res = getResources();

        setTitle(res.getString(R.string.Support_service));

        // Analytics is used only when the resource flag equals 1; otherwise no tracker is fetched.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        Intent intent = getIntent();
        rating = intent.getStringExtra("rating");
        // Guarantees a non-null string, because downloadOneUrl passes rating straight to
        // URLEncoder.encode.
        if (rating == null) rating = "";
        editText_supprt_msg = (EditText)findViewById(R.id.editText_support_msg);
        TextView textView_support = (TextView)findViewById(R.id.textView_support);
        delete = intent.getIntExtra("delete", 0);

        // With delete == 1 both the prompt and the message box are replaced, so submitting
        // unchanged sends the deletion text.
        if (delete == 1) {
            textView_support.setText(res.getString(R.string.Delete_account_vopros));
            editText_supprt_msg.setText(res.getString(R.string.Delete_account_vopros_yes));
        }

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");
    }

    public void submit(View view) {
        // Connectivity is re-read on each click, so the check reflects the state at submit time
        // and not at onCreate.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test == 1 selects the test backend; any other value selects the
            // production endpoint.
            if (GlobalVars.test == 1) new DownloadPageTask().execute("https://beta124.app-backend.example/api/support/send");
            else new DownloadPageTask().execute("https://app-backend.example/api/support/send");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the task's worker thread. An IOException is caught here and sets error = 1. Other
     * exceptions, such as an XPath parse failure, propagate to doInBackground, which also sets
     * error = 1.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // The value is in milliseconds, so both connect and read wait up to 100 seconds.
            int timeoutsec = 100000;
            urlConnection.setReadTimeout(timeoutsec);
            urlConnection.setConnectTimeout(timeoutsec);

            String dataurl = "";
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // The body is built by concatenation and starts with "&". Each value is UTF-8
            // URL-encoded; for example, a message "hi there" becomes "&content=hi+there".
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session,"UTF-8");
            dataurl += "&content=" + URLEncoder.encode(String.valueOf(editText_supprt_msg.getText()),"UTF-8");
            dataurl += "&rating=" + URLEncoder.encode(rating,"UTF-8");
            dataurl += "&delete=" + URLEncoder.encode(String.valueOf(delete),"UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key),"UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);

            // The default-charset writer is enough because URLEncoder output contains only ASCII
            // characters.
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write( dataurl );
            wr.flush();

            int response = urlConnection.getResponseCode();
            // A non-200 status skips parsing without setting error, so onPostExecute still reports
            // success using whatever XmlSession holds.
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = urlConnection.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item"; //select all <item> elements
                // Evaluating against the InputSource parses the whole response stream into a DOM
                // before the items are selected.
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if ((nodes != null) && (nodes.getLength() > 0)) {
                    Log.d("My", "obr");
                    for (int index = 0, len = nodes.getLength(); index < len; index++) {

                        Node node = nodes.item(index);

                        if (index == 0) {
                            // only the first <item> is read

                            for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                                // Only direct children of the item are checked; if a name repeats,
                                // the last occurrence wins.
                                if ("message".equals(childNode.getNodeName())) {
                                    XmlMessage = childNode.getTextContent();
                                }
                                if ("session".equals(childNode.getNodeName())) {
                                    XmlSession = childNode.getTextContent();
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = 1;
            return;
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    /**
     * The return value is always null and ignored; all results travel through the activity's
     * fields.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {



        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Clearing the flag first stops a failure from an earlier submit from affecting this
            // run.
            error = 0;
            try {
                downloadOneUrl(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                error = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (error == 1) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The redirect does not return early, so the confirmation toast below still appears.
            if (XmlSession.equals("")) {
                intent_site = new Intent(SupportActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            Toast.makeText(getApplicationContext(), res.getString(R.string.Your_message_send), Toast.LENGTH_SHORT).show();
            Log.d("up ok", "ok");
        }
    }

}
