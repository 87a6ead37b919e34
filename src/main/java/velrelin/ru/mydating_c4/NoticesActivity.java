/*
 * Loads the user's notices from the server once when the screen opens and shows them as a list, or
 * an empty-screen text when the server reports none. onCreate reads the stored session and starts
 * DownloadPageTask only if a network is connected. The task's background step, downloadOneUrl,
 * posts the session and language and parses the XML reply into the header fields and the parallel
 * per-row arrays. Its UI step then calls notices_list, which builds User rows from the filled
 * slots. A reply without a session also opens MainActivity.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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

/**
 * Уведомления: сообщения, подарки и просмотры анкеты, новые сверху. Строки показываются
 * строками чатов UsersListAdapter.
 */
public class NoticesActivity extends AppCompatActivity {

    ListView listView_notices;
    /**
     * Parallel slot arrays for up to 1000 rows, indexed alike; a 1 in num marks a slot that the
     * latest reply filled, and notices_list shows only those slots.
     */
    int[] num = new int[1000];
    int[] ids = new int[1000];
    String[] titles = new String[1000];
    String[] contents = new String[1000];
    String[] image_s_urls = new String[1000];
    /**
     * Header values from the reply's first item; they keep these defaults when the request fails
     * or the item lacks the element.
     */
    String XmlTitle = "";
    int XmlSum = 0;
    String XmlSession = "";
    ArrayList<User> users = new ArrayList<>();
    UsersListAdapter UsersListAdapter;
    Resources res;

    String session;
    SharedPreferences mSettings;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    Intent intent_site;

    TextView textView_notices_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        setTitle(R.string.notices_title);

        res = getResources();

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        // The same preferences file and "session" key the rest of the app reads; an absent session
        // is sent as an empty string.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        textView_notices_title = (TextView) findViewById(R.id.textView_notices_title);

        // Without a connected network no request is made, so the list and title stay empty and
        // only the toast shows.
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1)
                new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/notices");
            else
                new DownloadPageTask().execute("https://dating-app.example/api/dating/notices");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    /**
     * The first four items return true after starting their screen; every other branch starts its
     * screen and falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, LentaupActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_getup) {
            intent_site = new Intent(this, UpActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("sort", "date_vizit");
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_notice) {
            intent_site = new Intent(this, NoticesActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_settings) {
            intent_site = new Intent(this, SettingsActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_vip) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_support) {
            intent_site = new Intent(this, SupportActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_menusettings) {
            intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_favorites) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("favorite", 1);
            startActivity(intent_site);
        }
        if (id == R.id.action_ignore) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("ignore", 1);
            startActivity(intent_site);
        }
        if (id == R.id.action_guests) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("guests", 1);
            startActivity(intent_site);
        }
        return super.onOptionsItemSelected(item);
    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        /**
         * Returns null because results travel through the activity's fields, not through the
         * task's result. Any exception that escapes downloadOneUrl is only printed, so rows parsed
         * before the failure stay.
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

        @Override
        protected void onPostExecute(List<String> result) {
            // XmlSession stays "" after any failed or non-200 request as well as after a reply
            // with an empty session, so each of these opens MainActivity.
            if (XmlSession.equals("")) {
                intent_site = new Intent(NoticesActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }
            // Runs even after starting MainActivity, so this screen still fills in behind it.
            notices_list();
        }
    }

    public void notices_list() {
        textView_notices_title.setText(XmlTitle);

        // The list is chosen by the header's sum, not by the count of rows: a sum of 0 with rows
        // present still shows the empty screen.
        if (XmlSum > 0) {
            users.clear();
            // Scans all 1000 slots and keeps the filled ones in slot order, which is the reply's
            // order.
            for (int i = 0; i < ids.length; i++) {
                if (num[i] == 1) {
                    // the chat row of UsersListAdapter (chat = 1): title, picture and text
                    users.add(new User(titles[i], true, ids[i], i, image_s_urls[i], "", "", "", 0, 0, 0, "", "", 1, 0, contents[i]));
                }
            }

            UsersListAdapter = new UsersListAdapter(this, users);
            listView_notices = (ListView) findViewById(R.id.listView_notices);
            listView_notices.setAdapter(UsersListAdapter);
        } else {
            Log.d("notices", "=0");
            // Replacing the whole layout means the title and list views found earlier are no
            // longer on screen.
            setContentView(R.layout.empty);
            TextView textView_empty = (TextView) findViewById(R.id.textView_empty);
            textView_empty.setText(res.getString(R.string.notices_empty));
        }
    }

    /**
     * Runs on the background thread and writes the activity's fields, which onPostExecute later
     * reads. IOException is printed and swallowed here; parse and number errors propagate to
     * doInBackground.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // A fresh num array clears every "filled" mark before parsing, so only rows of this
            // reply are shown.
            num = new int[1000];
            String dataurl = "";
            // The form body starts with "&"; the fields are xml, gzip, session and lang, the last
            // two URL-encoded as UTF-8.
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // the request body carries the session, so only the address is logged
            Log.d("dataurl", String.valueOf(url));

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // Any status other than 200 skips parsing and leaves the fields at their defaults.
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();
                InputSource inputSrc = new InputSource(is);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                // Evaluates on the response stream directly, so the whole reply is parsed before
                // any row is read; items are matched at any depth.
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                if ((nodes != null) && (nodes.getLength() > 0)) {
                    // at most as many rows as the arrays hold
                    int len = Math.min(nodes.getLength(), ids.length + 1);
                    // With 1000-slot arrays, len is at most 1001: one header plus rows k = 0 to
                    // 999. A reply of 5 items gives the header and rows 0 to 3.
                    for (int i = 0; i < len; i++) {
                        Node node = nodes.item(i);
                        if (i == 0) {
                            // first item holds the list header
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if ("title".equals(child.getNodeName()))
                                    XmlTitle = child.getTextContent();
                                if ("sum".equals(child.getNodeName()) && !child.getTextContent().trim().equals(""))
                                    XmlSum = Integer.parseInt(child.getTextContent().trim());
                                if ("session".equals(child.getNodeName()))
                                    XmlSession = child.getTextContent();
                            }
                        } else {
                            // Row items start at the second item, so item i fills slot i - 1.
                            int k = i - 1;
                            // a row's missing element shows as ""
                            ids[k] = 0;
                            titles[k] = "";
                            contents[k] = "";
                            image_s_urls[k] = "";
                            // The slot is marked filled before its children are read, so a row
                            // whose id fails to parse stays marked, but that exception ends the
                            // parse.
                            num[k] = 1;
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                // a notice without a user (user_id "") keeps 0
                                if ("id".equals(child.getNodeName()) && !child.getTextContent().trim().equals(""))
                                    ids[k] = Integer.parseInt(child.getTextContent().trim());
                                if ("title".equals(child.getNodeName()))
                                    titles[k] = child.getTextContent();
                                if ("content".equals(child.getNodeName()))
                                    contents[k] = child.getTextContent();
                                if ("image_s_url".equals(child.getNodeName()))
                                    image_s_urls[k] = child.getTextContent();
                            }
                        }
                    }
                }
            }
            // Reached only when nothing above threw; the stream is still closed by the finally
            // block.
            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
