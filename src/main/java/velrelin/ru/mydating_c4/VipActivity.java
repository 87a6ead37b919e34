/*
 * Lets the user pick one of four VIP durations, buys the matching in-app product through
 * IabHelper, consumes it and reports the purchase to a backend by HTTP POST, reading an XML reply.
 * onCreate loads the saved session and promo text from preferences, starts billing and queries the
 * inventory so a leftover purchase of SKU gets consumed. submit maps the checked radio button to a
 * product id and day count and launches the purchase flow, whose result arrives via
 * onActivityResult and mPurchaseFinishedListener. On success the listener consumes the purchase
 * and runs DownloadPageTask, which posts session, sum and product id off the UI thread and then
 * opens MainActivity when the reply held no session. SKU and SKU_sum are shared between submit,
 * the billing listeners and the request, while XmlMessage and XmlSession are written on the
 * background thread and read afterwards in onPostExecute.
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
import android.text.Html;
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

public class VipActivity extends AppCompatActivity {

    Intent intent_site;
    SharedPreferences mSettings;
    /**
     * Product id used for billing and for the inventory check; it starts as "vip" and submit
     * replaces it before each purchase.
     */
    String SKU = "vip";
    /**
     * Number of days for the chosen product, sent to the server as "sum"; stays 0 until submit
     * runs.
     */
    int SKU_sum = 0;
    ConnectivityManager myConnMgr;
    /**
     * Captured once in onCreate, so the purchase listener checks connectivity as it was when the
     * screen opened.
     */
    NetworkInfo networkinfo;
    Tracker mTracker;
    /**
     * Set while a purchase flow was started within the last two seconds; only touched on the main
     * thread.
     */
    Boolean mTaskIsRunning = false;
    // Request code
    static final int REQUEST_CODE = 505;
    /**
     * Filled by downloadOneUrl from the reply's first item; an empty value means no such element
     * was read.
     */
    String XmlMessage = "";
    String XmlSession = "";
    String session = "";
    String promo_vip = "";
    TextView textView_vip_text;
    TextView textView_PromoVip;
    TextView textView_vip_text_price;
    TextView textView_text_price_80;
    TextView textView_text_price_200;
    TextView textView_text_price_400;
    TextView textView_text_price_650;
    RadioButton radioButton_vip30;
    RadioButton radioButton_vip90;
    RadioButton radioButton_vip180;
    RadioButton radioButton_vip365;
    Resources res;
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();

        setTitle(getString(R.string.Ulutchit_pozicii));

        textView_vip_text = findViewById(R.id.textView_vip_text);
        textView_vip_text.setText(Html.fromHtml(res.getString(R.string.Vip_text)));
        textView_PromoVip = findViewById(R.id.textView_PromoVip);

        // The tracker is only created when the analytics flag is 1, and every other use of
        // mTracker checks the same flag first.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        textView_vip_text_price = findViewById(R.id.textView_vip_text_price);
        radioButton_vip30 =  findViewById(R.id.radioButton_vip30);
        radioButton_vip90 =  findViewById(R.id.radioButton_vip90);
        radioButton_vip180 =  findViewById(R.id.radioButton_vip180);
        radioButton_vip365 =  findViewById(R.id.radioButton_vip365);

        myConnMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        networkinfo = myConnMgr.getActiveNetworkInfo();

        // The stored session identifies the user in the POST request, and promo_vip is shown as
        // HTML; both default to empty.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");
        promo_vip = mSettings.getString("promo_vip", "");
        textView_PromoVip.setText(Html.fromHtml(promo_vip));
        // IabHelper uses this public key to check purchase signatures.
        String base64EncodedPublicKey = res.getString(R.string.google_rsa_key);

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("LOG", "Error auth library");
                }
            }
        });

        // Pre-checking the 30-day option means submit has a selection from the start.
        radioButton_vip30.setChecked(true);
        textView_vip_text_price.setText(res.getString(R.string.text_price_300d2));
        textView_vip_text_price.setText("");

        mHelper.enableDebugLogging(true);

        Log.d("TAG", "Starting setup.");
        // On successful setup the inventory is queried, and mGotInventoryListener then consumes an
        // owned, unconsumed SKU product.
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           Log.d("TAG", "Setup finished.");
                                           if (!result.isSuccess()) {
                                               Log.d("LOG", "Problem setting up in-app billing: " + result);
                                           } else {
                                               Log.d("TAG", "Setup successful. Querying inventory.");
                                               mHelper.queryInventoryAsync(mGotInventoryListener);
                                           }
                                       }
                                   });

    }

    /**
     * Click handler for the radio buttons: picks the price string for the checked option, then
     * logs a "change" event when analytics is on.
     */
    public void change(View view) {
        if (radioButton_vip30.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_300d2));
        } else if (radioButton_vip90.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_650d2));
        } else if (radioButton_vip180.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_1000d2));
        } else if (radioButton_vip365.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_1600d2));
        }
        textView_vip_text_price.setText("");

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("pay")
                    .setAction("change")
                    .setLabel("vip")
                    .build());
        }
    }

    /**
     * Maps the checked option to a product id and day count, for example radioButton_vip90 gives
     * "vip90d2" and 90, then starts the purchase flow.
     */
    public void submit(View view) {

        if (radioButton_vip30.isChecked()) {
            SKU     = "vip30d2";
            SKU_sum = 30;
        } else if (radioButton_vip90.isChecked()) {
            SKU     = "vip90d2";
            SKU_sum = 90;
        } else if (radioButton_vip180.isChecked()) {
            SKU     = "vip180d2";
            SKU_sum = 180;
        } else if (radioButton_vip365.isChecked()) {
            SKU     = "vip365d2";
            SKU_sum = 365;
        }else{
            // With nothing checked the method returns here, leaving SKU and SKU_sum as they were
            // and starting no purchase.
            Toast.makeText(getApplicationContext(), res.getString(R.string.Set_kollichestvo), Toast.LENGTH_SHORT).show();
            return;
        }

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("pay")
                    .setAction("pay")
                    .setLabel(SKU)
                    .build());
        }

        // Repeated taps within two seconds do not start a second purchase flow
        if (!mTaskIsRunning) {
            mTaskIsRunning = true;
            mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE, mPurchaseFinishedListener);
        }

        // The handler uses the main looper, since submit runs from a click, so the reset runs on
        // the same thread as the check; it fires after 2000 ms whether or not the flow has ended.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTaskIsRunning = false;
            }
        }, 2000);

    }


// начало обработчика покупки

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Receives the startup inventory; if the query finishes before any submit, SKU is still
        // "vip", so only that product is checked.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d("TAG", "Query inventory finished.");
            if (!result.isFailure()) {

                Log.d("TAG", "Query inventory was successful and up - ok.");


                // Managed products must be consumed before they can be bought again, so an owned
                // one is consumed here.
                if (inventory.hasPurchase(SKU)) {
                    Log.d("TAG", "Вернуть покупку.");
                    mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
                } else {
                    Log.d("TAG", "Initial inventory query finished; enabling main UI.");
                }


            }
        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // Only logs the outcome; granting VIP to the user is left to the server request
                // made in the purchase listener.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("TAG", "Consumption finished. Purchase: " + purchase + ", result: " + result);


                    if (result.isSuccess()) {
                        Log.d("TAG", "Consumption successful. Provisioning.");

                    } else {
                        Log.d("TAG", "Error while consuming: " + result);
                    }

                    Log.d("TAG", "End consumption flow.");
                }
            };

    /**
     * Called by IabHelper once the purchase flow started in submit returns through
     * onActivityResult.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {


            if (result.isFailure()) {
                Log.d("LOG", "BUY ERROR");
            } else if (purchase.getSku().equals(SKU)) {
                Log.d("LOG", "Purchase successful.");
                // Объекты, которые должны быть израсходованы - первый
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                // The request is only sent when the network snapshot from onCreate showed a
                // connection; otherwise a toast is shown and nothing is reported.
                if ((networkinfo != null) && networkinfo.isConnected()) {
                    // GlobalVars.test set to 1 selects the test endpoint instead of the production
                    // one.
                    if (GlobalVars.test == 1) {
                        new DownloadPageTask().execute("https://beta124.appbackend.example/api/dating/vip");
                    } else {
                        new DownloadPageTask().execute("https://appbackend.example/api/dating/vip");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results arrive here because the purchase flow was launched with REQUEST_CODE.
        Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Передайте в обработчик результаты запуска покупки
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // не покупка. Продолжайте с нормальной обработкой активности результата.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TAG", "Destroying helper.");
        // Releases the helper's connection to the billing service; clearing the field keeps a
        // later call from reaching a disposed helper.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }





    //начало задачи async
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        /**
         * Handles only the first URL; any exception is printed and swallowed, and the return value
         * is always null, because the results travel through the activity's Xml fields.
         */
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after downloadOneUrl; when no session came back, for example after
         * a non-200 reply, MainActivity opens with the extra "mainpage" set to 1, and the VIP
         * toast is shown in every case.
         */
        @Override
        protected void onPostExecute(List<String> result) {

            if (XmlSession.equals("")) {
                intent_site = new Intent(VipActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            Toast.makeText(getApplicationContext(), res.getString(R.string.Your_anket_vip), Toast.LENGTH_LONG).show();
            Log.d("up ok", "ok");

        }
    }

    //отдельный закач
    private void downloadOneUrl(String myurl) throws IOException, Exception {

        // Declared outside the try so the finally block can close it whether parsing succeeds or
        // fails.
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Both timeouts are in milliseconds, so 100000 allows 100 seconds to connect and 100
            // seconds between reads.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);

            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            // Fields are joined as a form body starting with "&", e.g.
            // "&xml=1&gzip=1&session=abc&sum=30&ukey=vip30d2" after a 30-day purchase.
            String dataurl = "";

            dataurl += "&xml=1";
            dataurl += "&gzip=1";

            // Each value is URL-encoded as UTF-8 so characters like "&" or spaces in the session
            // cannot split fields.
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&sum=" + URLEncoder.encode(String.valueOf(SKU_sum), "UTF-8");
            dataurl += "&ukey=" + URLEncoder.encode(String.valueOf(SKU), "UTF-8");
            Log.d("dataurl", dataurl);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // Reading the response code sends the request; anything other than 200 leaves
            // XmlMessage and XmlSession unchanged.
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);
                XPathFactory xpf = XPathFactory.newInstance();
                XPath xpath = xpf.newXPath();
                String sExpression;
                sExpression = "//item";
                // "//item" selects item elements at any depth, and the stream is parsed directly
                // into a node set.
                Object result = xpath.evaluate(sExpression, inputSrc,
                        XPathConstants.NODESET);
                NodeList nodes = (NodeList) result;
                if (nodes != null) {
                    if (nodes.getLength() > 0) {
                        Log.d("My", "obr");
                        for (int i = 0, len = nodes.getLength(); i < len; i++) {
                            Node item = nodes.item(i);

                            // only the first item is read
                            if (i == 0) {

                                // Walks the first item's direct children; if "message" or
                                // "session" occurs more than once, the last one's text wins.
                                Node child = item.getFirstChild();
                                while (child != null) {

                                    if ("message".equals(child.getNodeName())) {
                                        XmlMessage = child.getTextContent();
                                    }

                                    if ("session".equals(child.getNodeName())) {
                                        XmlSession = child.getTextContent();
                                        Log.d("session", XmlSession);
                                    }

                                    child = child.getNextSibling();

                                }
                            }
                        }
                    }
                }
            }
        } catch(IOException e) {
            // Only IOException is caught here; parsing errors propagate to doInBackground, which
            // prints them.
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }


    }


}
