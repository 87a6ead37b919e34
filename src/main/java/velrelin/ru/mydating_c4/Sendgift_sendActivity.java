/*
 * Sends a paid gift with an optional message to another user. It first charges a consumable in-app
 * product, then posts the gift to the dating server and shows the server's reply. onCreate reads
 * the recipient and gift from the launching intent, draws their images and title, and notes
 * network state and the stored session. It also starts the billing helper; once setup succeeds, an
 * inventory query consumes any owned copy of the product left from before. submit starts the
 * purchase, and onActivityResult hands the store's answer back to the helper. The purchase
 * listener then consumes the product and runs DownloadPageTask, which passes the server reply to
 * the UI thread through the XmlMessage and XmlSession fields.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.squareup.picasso.Picasso;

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

public class Sendgift_sendActivity extends AppCompatActivity {
    /**
     * Product id used for the purchase, the inventory check and the SKU match in the purchase
     * listener; it is consumed after each purchase so it can be bought again.
     */
    String SKU="gift";
    int SKU_sum=0;
    Resources res;
    /**
     * Text of the first item's message element in the reply; onPostExecute shows it, or a generic
     * error when it is empty.
     */
    String XmlMessage ="";
    /**
     * Set only when the reply contains a session element; onPostExecute sends the user to
     * MainActivity while it is still empty.
     */
    String XmlSession ="";
    /**
     * Token read from APP_PREFERENCES in onCreate and sent URL-encoded in the POST body.
     */
    String session ="";
    /**
     * Defaults to 0 when the intent has no user2_id, and the same holds for gift_id below.
     */
    int user2_id=0;
    int gift_id=0;
    String gift_image_m_url ="";
    String user2_title ="";
    String user2_image_m_url ="";
    EditText editText_sendgift_send_msg;
    /**
     * Passed to launchPurchaseFlow so that handleActivityResult can recognise the store's answer.
     */
    static final int REQUEST_CODE = 505;
    ConnectivityManager myConnMgr;
    /**
     * Snapshot taken once in onCreate; the purchase listener checks this value, not the connection
     * at purchase time.
     */
    NetworkInfo networkinfo;
    Intent intent_site;
    SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendgift_send);
        res = getResources();
        setTitle(res.getString(R.string.Send_gift));
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }
        editText_sendgift_send_msg = (EditText)findViewById(R.id.editText_sendgift_send_msg);
        Intent intent = getIntent();
        user2_id = intent.getIntExtra("user2_id", 0);
        gift_id = intent.getIntExtra("gift_id", 0);
        // The two image URL extras must be present, even as empty strings, because equals is
        // called on them below.
        gift_image_m_url = intent.getStringExtra("gift_image_m_url");
        user2_title = intent.getStringExtra("user2_title");
        user2_image_m_url = intent.getStringExtra("user2_image_m_url");

        //отображаем основные данные на экране
        ImageView imageView_sendgifts_send_image_url = (ImageView)findViewById(R.id.imageView_sendgift_send_image_s);
        // An empty URL skips loading; otherwise nophoto2 shows while loading and on error.
        if (!user2_image_m_url.equals("")) {
            Picasso.with(this)
                    .load(user2_image_m_url)
                    .placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2)
                    .into(imageView_sendgifts_send_image_url);
        }

        TextView textView_sendgift_send_title = (TextView)findViewById(R.id.textView_sendgift_send_title);
        textView_sendgift_send_title.setText(user2_title);

        Log.d("gift_id", "="+gift_id);

        ImageView imageView_sendgifts_row_image_url = (ImageView)findViewById(R.id.imageView_sendgift_send_image);
        if (!gift_image_m_url.equals("")) {
            Picasso.with(this)
                    .load(gift_image_m_url)
                    .placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2)
                    .into(imageView_sendgifts_row_image_url);
        }

        //получаем данные пользователя
        myConnMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the purchase listener tests before sending.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        String base64EncodedPublicKey =res.getString(R.string.google_rsa_key);
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // Success needs no action here; a failure is only logged.
                if (result.isSuccess()) {

                } else {
                    // Oh noes, there was a problem.
                    Log.d("LOG","Error auth library");
                    return;
                }
            }
        });

        mHelper.enableDebugLogging(true);

        Log.d("TAG", "Starting setup.");
        // Only this setup listener goes on to query the inventory, and its result arrives in
        // mGotInventoryListener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("TAG", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("LOG","Problem setting up in-app billing: " + result);
                    return;
                }

                // Hooray, IAB is fine. We can query the inventory.
                Log.d("TAG", "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * The View argument is ignored. The purchase outcome reaches mPurchaseFinishedListener after
     * onActivityResult passes the store's result to the helper.
     */
    public void  submit(View view) {
        // Запускаем новую активити, ожидая от неё результат
        mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE,
                mPurchaseFinishedListener);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper returns true when the result belongs to its own purchase request, so only
        // other results go to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }

    IabHelper mHelper;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after setup. An owned copy of SKU is consumed so a new purchase is possible, and
        // that consumption sends no gift.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("TAG", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // On failure nothing is consumed and the user only sees a toast.
                Toast.makeText(getApplicationContext(), "Не удалось получить список купленных продуктов в магазине", Toast.LENGTH_LONG).show();
                return;
            }

            Log.d("TAG", "Query inventory was successful and up - ok.");

            if (inventory.hasPurchase(SKU)) {
                Log.d("TAG", "Вернуть покупку.");
                mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
            } else {
                Log.d("TAG", "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Both outcomes only log, with a toast on failure; the gift itself is sent from the
        // purchase listener.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("TAG", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("TAG", "Consumption successful. Provisioning.");

            } else {
                Log.d("TAG", "Error while consuming: " + result);
                Toast.makeText(getApplicationContext(), "Error while consuming: " + result, Toast.LENGTH_LONG).show();
            }
            Log.d("TAG", "End consumption flow.");
        }
    };

    // Call when the purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failed purchases show the store result, and purchases of any other SKU are ignored.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("LOG", "BUY ERROR");
                Toast.makeText(getApplicationContext(), "Error purchasing: " + result, Toast.LENGTH_LONG).show();
                return;
            }
            if (!purchase.getSku().equals(SKU)) {
                return;
            }

            Log.d("LOG", "Purchase successful.");

            // Consumption and the server request below are started independently, and neither
            // waits for the other.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

            // Without a connection only a toast appears, although the purchase has already been
            // handed to consumeAsync above.
            if (networkinfo != null && networkinfo.isConnected()) {

                    // GlobalVars.test equal to 1 selects the alternate endpoint; any other value
                    // uses the main one.
                    if(GlobalVars.test ==1) {
                        new DownloadPageTask().execute("https://beta124.appsite.example/api/dating/contacts/send");
                    }else{
                        new DownloadPageTask().execute("https://appsite.example/api/dating/contacts/send");
                    }

            }
            else {
                Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TAG", "Destroying helper.");
        // The helper is released and cleared, so any later submit call would find mHelper null.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }


    /**
     * doInBackground runs the request off the UI thread and always returns null. The results
     * travel through the XmlMessage and XmlSession fields, which onPostExecute reads on the UI
     * thread.
     */
    private class DownloadPageTask extends AsyncTask<String,Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {

                downloadOneUrl(urls[0]);

            } catch (Exception e) {

                // Exceptions are only printed, so onPostExecute still runs with whatever the
                // fields hold.
                e.printStackTrace();

            }
            return null;
        }


        @Override
        protected void onPostExecute(List<String> result) {

            // This redirect does not stop the toast below, which still shows.
            if (XmlSession.equals(""))
            {

                intent_site = new Intent(Sendgift_sendActivity.this, MainActivity.class);

                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // The server's message says whether the gift went; without one the send failed.
            if (XmlMessage.equals("")) Toast.makeText(getApplicationContext(), res.getString(R.string.error), Toast.LENGTH_LONG).show();
            else Toast.makeText(getApplicationContext(), XmlMessage, Toast.LENGTH_LONG).show();
            Log.d("up ok", "ok");

        }

    }

    /**
     * Builds a form body from the message, the ids and the session, POSTs it and fills XmlMessage
     * and XmlSession from the XML reply.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {

        InputStream is = null;
        // Cleared before each request, so a failed or non-200 request leaves it empty and the
        // generic error is shown.
        XmlMessage = "";
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, which is 100 seconds.
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);



            String dataurl="";

            // Each pair starts with '&', so the body begins with an empty pair, for example
            // "&xml=1&gzip=1&session=...".
            dataurl += "&xml=" + "1";

            dataurl += "&gzip=" + "1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");

            // Encoding keeps user text from breaking the form: the message "a&b" becomes "a%26b".
            dataurl += "&content=" + URLEncoder.encode(String.valueOf(editText_sendgift_send_msg.getText()), "UTF-8");
            dataurl += "&user2_id=" + URLEncoder.encode(String.valueOf(user2_id), "UTF-8");
            dataurl += "&gift_id=" + URLEncoder.encode(String.valueOf(gift_id), "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            dataurl += "&app=" + URLEncoder.encode(getApplicationContext().getPackageName(), "UTF-8");

            // the request body carries the session token, so only the URL is logged
            Log.d("dataurl", myurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();


            // This call sends the request and waits for the status. Only 200 leads to parsing; any
            // other code leaves both fields as they were.
            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {

                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                InputSource inputSrc = new InputSource(is);
                XPath xpath = XPathFactory.newInstance().newXPath();

                // Matches item elements at any depth in the reply.
                final String expression = "//item";

                NodeList nodes =  (NodeList) xpath.evaluate(expression, inputSrc,
                        XPathConstants.NODESET);

                if(nodes != null && nodes.getLength() > 0) {
                    Log.d("My","obr");

                    int len = nodes.getLength() ;
                    for (int i = 0; i < len; i++){
                        Node nodeitem = nodes.item(i);
                        // only the first item carries the response fields
                        if (i==0){
                            // Only direct children named message or session are read, and a later
                            // child of the same name overwrites an earlier one.
                            for (Node child = nodeitem.getFirstChild(); child != null; child = child.getNextSibling()) {

                                if ("message".equals(child.getNodeName())) {
                                    XmlMessage =  child.getTextContent();
                                }

                                if ("session".equals(child.getNodeName())) {
                                    XmlSession =  child.getTextContent();
                                    Log.d("session", "received");
                                }

                            }
                        }
                    }
                }
            }

        }
        catch (IOException e) {
            e.printStackTrace();

        } finally {
            // The stream is closed even when parsing throws; other exceptions then propagate to
            // doInBackground.
            if (is != null) {
                is.close();
            }
        }

    }



}
