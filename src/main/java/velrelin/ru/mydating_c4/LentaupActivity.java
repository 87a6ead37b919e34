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
import android.util.Log;
import android.view.View;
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

/**
 * Платное место в фотоленте. Покупка SKU "lenta"; только после успешной покупки на сервер
 * уходит ukey, и показывается ответ сервера.
 */
public class LentaupActivity extends AppCompatActivity {

    String SKU = "lenta";
    String XmlMessage = "";
    String XmlSession = "";
    String session = "";
    Boolean mTaskIsRunning = false;
    //For Analytics
    Tracker mTracker;

    Intent intent_site;

    Resources res;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    SharedPreferences mSettings;

    IabHelper mHelper;

    static final int REQUEST_CODE = 506;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lentaup);
        res = getResources();
        setTitle(getString(R.string.Popast_v_fotolenta));

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        String base64EncodedPublicKey = res.getString(R.string.google_rsa_key);

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("LOG", "Problem setting up in-app billing: " + result);
                    return;
                }
                // a purchase left unconsumed is consumed first
                if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    public void submit(View view) {
        if (res.getInteger(R.integer.google_analytics_flag) == 1)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("pay").setAction("pay").setLabel(SKU).build());

        if (!mTaskIsRunning) {
            mTaskIsRunning = true;
            mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE, mPurchaseFinishedListener);
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTaskIsRunning = false;
            }
        }, 2000); // milliseconds
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            if (inventory.hasPurchase(SKU)) {
                mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("TAG", "Consumption finished: " + result);
        }
    };

    // Only a successful purchase of this SKU sends the request.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("LOG", "BUY ERROR");
                return;
            }

            if (purchase != null && SKU.equals(purchase.getSku())) {
                Log.d("LOG", "Purchase successful.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                if (networkinfo != null && networkinfo.isConnected()) {
                    if (GlobalVars.test == 1) new DownloadPageTask().execute("https://beta124.app-backend.example/api/dating/lenta");
                    else new DownloadPageTask().execute("https://app-backend.example/api/dating/lenta");
                } else {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            int timeoutsec = 100000;
            urlConnection.setReadTimeout(timeoutsec);
            urlConnection.setConnectTimeout(timeoutsec);

            String dataurl = "";
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&ukey=" + URLEncoder.encode(String.valueOf(SKU), "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);

            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = urlConnection.getInputStream();
                InputSource inputSrc = new InputSource(inputstream);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item"; //select all <item> elements
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if ((nodes != null) && (nodes.getLength() > 0)) {
                    // only the first <item> is read
                    Node node = nodes.item(0);
                    for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                        if ("message".equals(childNode.getNodeName())) {
                            XmlMessage = childNode.getTextContent();
                        }
                        if ("session".equals(childNode.getNodeName())) {
                            XmlSession = childNode.getTextContent();
                        }
                    }
                }
            }
            urlConnection.disconnect();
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
        protected ArrayList<String> doInBackground(String... params) {
            try {
                downloadOneUrl(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (XmlSession.equals("")) {
                intent_site = new Intent(LentaupActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }
            if (!XmlMessage.equals("")) {
                Toast.makeText(getApplicationContext(), XmlMessage, Toast.LENGTH_LONG).show();
            }
            Log.d("lenta ok", "ok");
        }
    }
}
