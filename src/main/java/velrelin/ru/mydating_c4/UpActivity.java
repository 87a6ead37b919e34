/*
 * Sells consumable "up" packages of 1, 3, 5 or 10 through Play in-app billing with IabHelper, then
 * reports each purchase to the backend. onCreate starts billing setup; when setup succeeds, it
 * queries the inventory and consumes any owned purchase of the current SKU. submit maps the
 * checked radio button to a SKU and a count and launches the purchase flow. The purchase result
 * comes back through onActivityResult, which hands it to the helper, and then to
 * mPurchaseFinishedListener. That listener consumes the purchase and starts DownloadPageTask,
 * which POSTs the session, count and SKU, parses the XML reply and shows the outcome. onDestroy
 * disposes of the helper.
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
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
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


public class UpActivity extends AppCompatActivity {

    /**
     * Starts as "up" and is overwritten by submit with up1, up3, up5 or up10. The inventory check,
     * the purchase listener and the POST body all read it, so the inventory query at setup time
     * looks for "up".
     */
    String SKU = "up";
    /**
     * The count paired with SKU (for example, up5 gives 5), sent as the sum field.
     */
    int SKU_sum = 0;
    String XmlMessage = "";
    String XmlSession = "";
    String session = "";
    /**
     * Blocks a second launchPurchaseFlow while the flag is set; a delayed runnable posted by each
     * submit clears it after 2000 ms.
     */
    Boolean mTaskIsRunning = false;
    int error = 0;
    //For Analytics
    Tracker mTracker;

    TextView textView_up_text_price;
    TextView textView_text_price_80;
    TextView textView_text_price_200;
    TextView textView_text_price_400;
    TextView textView_text_price_650;

    RadioButton radioButton_up1;
    RadioButton radioButton_up3;
    RadioButton radioButton_up5;
    RadioButton radioButton_up10;

    Intent intent_site;

    Resources res;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    SharedPreferences mSettings;

    IabHelper mHelper;

    /**
     * The request code given to launchPurchaseFlow; the billing result comes back through
     * onActivityResult, which offers it to mHelper first.
     */
    static final int REQUEST_CODE = 505;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        res  = getResources();
        setTitle(getString(R.string.Ulutchit_pozicii));

        // mTracker is assigned only when this flag is 1, and submit checks the same flag before
        // sending an event.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        textView_up_text_price = (TextView)findViewById(R.id.textView_up_text_price);
        radioButton_up1 = (RadioButton)findViewById(R.id.radioButton_up1);
        radioButton_up3 = (RadioButton)findViewById(R.id.radioButton_up3);
        radioButton_up5 = (RadioButton)findViewById(R.id.radioButton_up5);
        radioButton_up10 = (RadioButton)findViewById(R.id.radioButton_up10);

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        // The key string from resources is handed to IabHelper as its public key.
        String base64EncodedPublicKey = res.getString(R.string.google_rsa_key);

        mHelper = new IabHelper(this, base64EncodedPublicKey);


        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("LOG", "Error auth library");
                }
            }
        });

        textView_up_text_price.setText(res.getString(R.string.text_price_80));
        textView_up_text_price.setText("");

        // Pre-selects the first option, so a submit without touching the radios buys up1.
        radioButton_up1.setChecked(true);

        mHelper.enableDebugLogging(true);

        Log.d("TAG", "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("TAG", "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d("LOG","Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("TAG", "Setup successful. Querying inventory.");
                // The inventory is queried only after setup succeeds; a failed setup returns above
                // without querying.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

    }

    /**
     * Click handler for the radio buttons: shows the price string for the checked option, and
     * leaves the text as it is when none is checked.
     */
    public void change(View view) {
        if (radioButton_up1.isChecked()) {
            textView_up_text_price.setText(res.getString(R.string.text_price_80));
        }
        else if (radioButton_up3.isChecked()) {
            textView_up_text_price.setText(res.getString(R.string.text_price_200));
        }
        else if (radioButton_up5.isChecked()) {
            textView_up_text_price.setText(res.getString(R.string.text_price_400));
        }
        else if (radioButton_up10.isChecked()) {
            textView_up_text_price.setText(res.getString(R.string.text_price_650));
        }
    }

    /**
     * Chooses the SKU and count in fixed order up1, up3, up5, up10. With no option checked, it
     * shows a toast and starts nothing.
     */
    public void submit(View view) {

        if (radioButton_up1.isChecked()) {
            SKU = "up1";
            SKU_sum = 1;
        }
        else if (radioButton_up3.isChecked()) {
            SKU = "up3";
            SKU_sum = 3;
        }
        else if (radioButton_up5.isChecked()) {
            SKU = "up5";
            SKU_sum = 5;
        }
        else if (radioButton_up10.isChecked()) {
            SKU = "up10";
            SKU_sum = 10;
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.Set_kollichestvo), Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends an analytics "pay" event labelled with the chosen SKU before the purchase flow
        // starts.
        if (res.getInteger(R.integer.google_analytics_flag) == 1)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("pay").setAction("pay").setLabel(SKU).build());

        if (!mTaskIsRunning) {
            mTaskIsRunning = true;
            mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE, mPurchaseFinishedListener);
        }

        // The Handler is created on the UI thread, so the runnable clears the guard on the main
        // thread 2000 ms after the click, whether or not the purchase has finished.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTaskIsRunning = false;
            }
        }, 2000); // milliseconds
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("TAG", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query returns silently, and nothing is consumed.
                return;
            }

            Log.d("TAG","Query inventory was successful and up - ok.");
            // Consuming an owned purchase of the current SKU frees that consumable so Play lets it
            // be bought again.
            if (inventory.hasPurchase(SKU)) {
                Log.d("TAG", "Вернуть покупку.");
                mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
            } else {
                Log.d("TAG","Initial inventory query finished; enabling main UI.");
            }

        }
    };

    /**
     * Only logs the outcome; the backend report is started from the purchase listener, not here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("TAG", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("TAG", "Consumption successful. Provisioning.");
            }
            else {
                Log.d("TAG", "Error while consuming: " + result);
            }
            Log.d("TAG", "End consumption flow.");
        }
    };


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase only logs, so no backend request is made.
            if (result.isFailure()) {
                Log.d("LOG", "BUY ERROR");
                return;
            }

            // Proceeds only when the returned SKU matches the current field. Consumption and the
            // backend POST are then started together with no ordering between them. The
            // connectivity check uses networkinfo as captured in onCreate.
            if (purchase.getSku().equals(SKU)) {
                Log.d("LOG", "Purchase successful.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                if (networkinfo != null && networkinfo.isConnected()) {
                    if (GlobalVars.test == 1) new UpActivity.DownloadPageTask().execute("https://beta124.app-backend.example/api/dating/up");
                    else  new UpActivity.DownloadPageTask().execute("https://app-backend.example/api/dating/up");
                } else {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d("TAG", "Destroying helper.");
        // Disposing releases the helper's billing connection; setting it to null afterwards means
        // a repeated call skips dispose.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Same request and parse steps as the support screen, but the body carries sum and ukey. For
     * up3 the body is "&xml=1&gzip=1&session=…&sum=3&ukey=up3".
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Milliseconds: both connect and read wait up to 100 seconds.
            int timeoutsec = 100000;
            urlConnection.setReadTimeout(timeoutsec);
            urlConnection.setConnectTimeout(timeoutsec);

            String dataurl = "";
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session,"UTF-8");
            dataurl += "&sum=" + URLEncoder.encode(String.valueOf(SKU_sum),"UTF-8");
            dataurl += "&ukey=" + URLEncoder.encode(String.valueOf(SKU),"UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);

            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write( dataurl );
            wr.flush();

            int response = urlConnection.getResponseCode();
            // Any status other than 200 skips parsing and leaves error at 0, so the success toast
            // still shows.
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = urlConnection.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item"; //select all <item> elements
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if ((nodes != null) && (nodes.getLength() > 0)) {
                    Log.d("My", "obr");
                    for (int index = 0, len = nodes.getLength(); index < len; index++) {

                        Node node = nodes.item(index);

                        if (index == 0) {
                            // only the first <item> is read

                            for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                                // Reads only the first item's direct children named message and
                                // session; if a name repeats, the last occurrence wins.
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
            // The stream is closed on every path; an IOException from close propagates to
            // doInBackground, which sets error.
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    /**
     * Worker-thread POST with a UI-thread result; the return value is always null, and results
     * pass through error, XmlMessage and XmlSession.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Resetting first keeps an earlier failure from marking this run as failed.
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
            // On failure it shows a long error toast and stops before any redirect.
            if (error == 1) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.error), Toast.LENGTH_LONG).show();
                return;
            }
            // An empty session in the reply opens MainActivity on its main page, and the toast
            // below still shows afterwards.
            if (XmlSession.equals("")) {
                intent_site = new Intent(UpActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            Toast.makeText(getApplicationContext(), res.getString(R.string.Your_anket_up), Toast.LENGTH_LONG).show();
            Log.d("up ok", "ok");
        }
    }
}
