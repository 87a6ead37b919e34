/*
 * Lets the user ask the server to restore access for an email address. onCreate prefills the email
 * field with the first Google account on the device and prepares a progress dialog that the user
 * cannot dismiss. The submit handler posts the email and language key to a restore endpoint
 * through DownloadPageTask. Its background step parses the XML reply into XmlAction and XmlMessage
 * and records failures in error. Its UI-thread step hides the dialog, shows either an error toast
 * or the server's message, and opens LoginActivity unless the action is "error".
 */
package velrelin.ru.mydating_c4;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class RestoreActivity extends AppCompatActivity {
    EditText editText_restore_email;
    ConnectivityManager  myConnMgr;                 //**Internet
    NetworkInfo networkinfo;                        //**Internet
    Resources res;
    ProgressDialog pDialog;
    Intent intent_site;                             //**Activity
    /**
     * XmlAction and XmlMessage start empty and are not reset between taps, so a later reply that
     * lacks these elements leaves the earlier values in place.
     */
    String XmlAction = "";
    String XmlMessage = "";
    /**
     * Set to 1 when the last request failed and 0 otherwise; doInBackground clears it before each
     * request.
     */
    int error = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);


        res=getResources();                      //**Resource
        // Analytics is touched only when the google_analytics_flag integer resource is exactly 1.
        if (res.getInteger(R.integer.google_analytics_flag) == 1 ) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();     //**Google Analytics
            application.getDefaultTracker().setScreenName("");                     // Set screen name.
        }


        // Created once and reused for every tap; it is hidden rather than dismissed so the same
        // instance can be shown again on the next submit.
        pDialog = new ProgressDialog(this);             //**Progress
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);


        myConnMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);      //**Internet
        // submit() reads the network state again at the moment of the tap.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        editText_restore_email = (EditText) findViewById(R.id.editText_restore_email);


        //---------------autocomplete: first Google account---------------------------
        Account[] accounts = AccountManager.get(RestoreActivity.this).getAccountsByType("com.google");
        // getAccountsByType returns an empty array when the device has no Google account, and in
        // that case the field keeps its layout text.
        Log.i("Account", accounts.length + "");
        if (accounts.length > 0) {
            editText_restore_email.setText(accounts[0].name);
        }

    }

    public void submit(View view) {
        // The dialog is shown before the connectivity check, so both branches must hide it: the
        // offline branch below, or onPostExecute after a request.
        pDialog.show();
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test selects between two endpoints, and the value 1 picks the first.
            if (GlobalVars.test == 1 ) {
                // A new task is created per tap because an AsyncTask instance can be executed only
                // once.
                new DownloadPageTask().execute("https://beta.appserver.example/api/dating/restore");
            } else {
                new DownloadPageTask().execute("https://appserver.example/api/dating/restore");
            }
        } else {
            pDialog.hide();
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the background thread. It only fills XmlAction and XmlMessage from the first <item>
     * of the reply. Other items are ignored, and non-200 replies or I/O errors leave both fields as
     * they were and set error.
     */
    private void downloadOneUrl(final String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        String dataurl = "";
        XPath xpath;
        NodeList nodes;
        String expression;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            dataurl = "";

            dataurl += "&xml=1";					//выдать ответ в XML
            dataurl += "&gzip=1";
            // The EditText is read here on the background thread, and URL-encoding keeps
            // characters such as @ and + intact in the form body.
            dataurl += "&email=" + URLEncoder.encode(String.valueOf(editText_restore_email.getText()), "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            Log.d("dataurl",myurl+"?"+dataurl);
            // write parameters
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches (false);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // getResponseCode sends the request and blocks until the status line arrives; an
            // IOException from it is caught below and sets error to 1.
            int response = conn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                Log.d("xml","http_ok");

                inputstream = conn.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);

                xpath = XPathFactory.newInstance().newXPath();
                expression = "//item";
                // The evaluation parses the whole stream into a DOM and returns every item element
                // at any depth, in document order. A malformed reply throws an
                // XPathExpressionException, which the IOException catch does not handle; it passes
                // to doInBackground, which also sets error to 1.
                nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My","obr");
                    int len = nodes.getLength();
                    for (int i = 0; i < len; i++) {
                        Node n = nodes.item(i);

                        if (i == 0) {
                            // Only direct children of the first item are inspected, and
                            // getTextContent joins all text below a matching child.
                            Node c = n.getFirstChild();
                            while (c != null) {

                                if ("action".equals(c.getNodeName())) {
                                    XmlAction = c.getTextContent();
                                }

                                if ("message".equals(c.getNodeName())) {
                                    XmlMessage = c.getTextContent();
                                }

                                c = c.getNextSibling();
                            }

                        }

                    }
                }

            } else {
                String Err = conn.getResponseMessage()+" . "
                        +"Error Code : "
                        + response;
                error = 1;
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            error = 1;
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * The result is always null; the reply reaches onPostExecute through the activity fields
         * instead.
         */
        protected ArrayList <String> doInBackground(String... url) {
            // Clearing error first keeps a failure from an earlier tap from blocking the next
            // successful one.
            error = 0;
            try {
                downloadOneUrl(url[0]);
            } catch (Exception e) {
                e.printStackTrace();
                error = 1;
            }
            return null;
        }

        /**
         * Runs on the UI thread after the download. If the request failed, an error toast shows
         * and the user stays on this screen.
         */
        protected void onPostExecute(List<String> result) {
            pDialog.hide();
            if (error == 1) {
                Toast.makeText(RestoreActivity.this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The message toast appears for every reply that was not flagged as an error,
            // including replies whose action is "error".
            Toast.makeText(RestoreActivity.this,XmlMessage,Toast.LENGTH_SHORT).show();
            // Any action other than the exact string error opens LoginActivity, including an empty
            // one when the reply had no action element. This activity is not finished, so Back
            // returns here.
            if(!XmlAction.equals("error")){
                intent_site = new Intent(RestoreActivity.this, LoginActivity.class);
                startActivity(intent_site);
                Log.d("Login","ok");
            }
        }
    }
}
