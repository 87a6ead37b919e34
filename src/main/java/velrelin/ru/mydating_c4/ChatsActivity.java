/*
 * Shows the user's chat contacts. onCreate reads the saved session and posts_new label from
 * APP_PREFERENCES and, if a network is up, starts DownloadPageTask, which POSTs the session to the
 * contacts API off the UI thread. downloadOneUrl parses the XML reply: the first item fills the
 * header fields (title, next, posts_new, sum, session), and each later item fills one slot of the
 * parallel arrays and sets its num flag. Back on the UI thread, onPostExecute opens MainActivity
 * when no session came back, then users_list saves posts_new to preferences and builds either the
 * contact list or an empty screen.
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
import android.widget.AdapterView;
import android.widget.Button;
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

public class ChatsActivity extends AppCompatActivity {

    ListView listView_users;
    /**
     * Flags which slots of the parallel arrays below the last download filled: num[k] == 1 means
     * item k+1 of the reply was stored in slot k. downloadOneUrl replaces it with a fresh
     * 5000-slot array on each run, so old flags are dropped, while the other arrays keep their
     * 1000 slots and any earlier values.
     */
    int[] num = new int[1000];
    /**
     * Parallel arrays that share slot index k; slot k holds the fields of the (k+1)th //item in
     * the reply, because the first item is the header. A child tag missing from an item leaves
     * that slot's earlier value, or null or 0.
     */
    int[] ids = new int[1000];
    String[] titles = new String[1000];
    String[] names = new String[1000];
    String[] contents = new String[1000];
    String[] ages = new String[1000];
    String[] city_names = new String[1000];
    String[] image_s_urls = new String[1000];
    String[] image_m_urls = new String[1000];
    int[] user_id = new int[1000];
    int[] premiums = new int[1000];
    int[] premiums_hidden = new int[1000];
    String[] date_vizits = new String[1000];
    String[] posts = new String[1000];
    /**
     * Header values from the first //item of the reply; downloadOneUrl writes them on the
     * background thread and users_list reads them on the UI thread.
     */
    String XmlTitle, XmlNext;
    /**
     * Starts as the saved posts_new preference and is overwritten only if the reply header has a
     * posts_new tag; users_list saves it back either way.
     */
    String XmlPosts_new = "";
    /**
     * Contact count from the header's sum tag; it stays 0 if the download fails or the tag is
     * absent, and then users_list shows the empty screen.
     */
    int XmlSum;
    /**
     * Session from the reply header; it stays empty when the request fails or the reply carries
     * none, which makes onPostExecute open MainActivity.
     */
    String XmlSession = "";
    /**
     * Rebuilt from the arrays by users_list and handed to UsersListAdapter; list positions follow
     * slot order.
     */
    ArrayList<User> users = new ArrayList<>();
    UsersListAdapter UsersListAdapter;
    Resources res;

    String session;

    SharedPreferences mSettings;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    Intent intent_site;

    TextView textView_users_title;
    Button button_chats_chats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        setTitle(R.string.app_name);

        res = getResources();

        // Analytics is touched only when the google_analytics_flag resource is 1, and the screen
        // name is then set to an empty string.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // Saved session, sent in the POST body; empty when none is stored.
        session = mSettings.getString("session", "");

        XmlPosts_new = mSettings.getString("posts_new", "");

        myConnMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once at creation; connectivity is not checked again before the download starts.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        button_chats_chats = (Button)findViewById(R.id.button_chats_chats);

        // Shows the posts_new label that the last users_list run saved, right away and before the
        // download replaces it; an empty value keeps the layout's own text.
        if (!XmlPosts_new.equals(""))
            button_chats_chats.setText(XmlPosts_new);

        textView_users_title = (TextView)findViewById(R.id.textView_users_title);

        // getActiveNetworkInfo returns null when no network is active. In that case, or when the
        // network is not connected, only a toast appears and no list is built. GlobalVars.test ==
        // 1 selects the beta host.
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1)
                new DownloadPageTask().execute("https://beta.sample-site.example/api/dating/contacts");
            else
                new DownloadPageTask().execute("https://sample-site.example/api/dating/contacts");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    public void users_new(View v) {

        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_add");
        startActivity(intent_site);

    }

    public void users_active(View v) {

        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_vizit");
        startActivity(intent_site);

    }

    public void chats(View v) {

        // Starts a new ChatsActivity on top of this one, which runs onCreate and the download
        // again.
        intent_site = new Intent(this, ChatsActivity.class);
        startActivity(intent_site);

    }

    public void vip(View v) {

        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("premium", 1);
        startActivity(intent_site);

    }

    public void lenta(View v) {

        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("lenta", 1);
        startActivity(intent_site);

    }

    public void users(View v) {

        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_vizit");
        startActivity(intent_site);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first four items are handled directly and return true; any other id goes through the
        // checks in the else branch, starts the matching screen if there is one, and returns the
        // superclass result.
        int id = item.getItemId();

        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, LentaupActivity.class);
            startActivity(intent_site);
        } else if (id == R.id.action_getup) {
            intent_site = new Intent(this, UpActivity.class);
            startActivity(intent_site);
        } else if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            startActivity(intent_site);
        } else if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
        } else {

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

            // Items matched by the ifs above also reach this return after their screen has been
            // started.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs downloadOneUrl on a background thread, then users_list on the UI thread; doInBackground
     * passes null as the result, and onPostExecute ignores it.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // скачиваем в фоновом потоке
            try {
                // Only urls[0] is fetched. Any exception, including a NumberFormatException from a
                // bad numeric tag, is printed and swallowed, so onPostExecute still runs with
                // whatever fields were set before the failure.
                downloadOneUrl(urls[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // An empty XmlSession covers both a failed request and a reply without a session tag.
            // MainActivity is started with mainpage=1, while this activity stays open and
            // users_list still runs below.
            if (XmlSession.equals("")) {
                intent_site = new Intent(ChatsActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }
            users_list();
        }
    }

    public void users_list() {

        textView_users_title.setText(XmlTitle);

        button_chats_chats.setText(XmlPosts_new);

        // Persists posts_new so the next onCreate can show it before its own download completes;
        // apply writes in the background.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("posts_new", XmlPosts_new);
        editor.apply();

        // The branch is chosen by the header's sum value, not by how many items were parsed; a
        // positive sum rebuilds users from every slot whose num flag is 1.
        if (XmlSum > 0) {
            users.clear();
            // Scans ids.length (1000) slots. num[k] is set for k = 0..n-1 with no gaps, so list
            // position p matches slot p, and the click listener relies on that. Example: a header
            // plus 3 items fills slots 0, 1 and 2, which become positions 0, 1 and 2.
            for (int i = 0; i < ids.length; i++) {
                if (num[i] == 1) {
                    users.add(new User(titles[i], true, ids[i], i, image_s_urls[i], image_m_urls[i], posts[i], city_names[i], premiums[i], premiums_hidden[i], 0, city_names[i], "", 1, 0, contents[i]));
                }

            }

            // A new adapter is created on each call, and the ListView is looked up here because
            // onCreate does not look it up.
            UsersListAdapter = new UsersListAdapter(this, users);
            listView_users = (ListView) findViewById(R.id.listView_users);
            listView_users.setAdapter(UsersListAdapter);

            listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // position indexes the arrays directly, relying on the gap-free slot order above;
                // the chat screen receives the contact id, user id, small image URL, title and
                // city.
                public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                    Log.d("Log", "pos" + position);
                    intent_site = new Intent(ChatsActivity.this, ChatviewActivity.class);
                    intent_site.putExtra("contact_id", ids[position]);
                    intent_site.putExtra("user_user_id", user_id[position]);
                    intent_site.putExtra("user_image_s_url", image_s_urls[position]);
                    intent_site.putExtra("user_title", titles[position]);
                    intent_site.putExtra("user_city_name", city_names[position]);
                    startActivity(intent_site);

                }

            });
        }
        else {
            // Always true here, because this is the else of XmlSum > 0. setContentView swaps the
            // whole layout, so the title view and chats button found in onCreate leave the screen.
            if (XmlSum <= 0) {
                Log.d("chat", "=0");
                setContentView(R.layout.empty);
                TextView textView_empty = (TextView) findViewById(R.id.textView_empty);
                textView_empty.setText(res.getString(R.string.empty_chat));
            }
        }
    }

    /**
     * Sends the form-encoded POST and parses the XML reply into the fields above, on the
     * background thread. IOException is caught and printed here, while other exceptions, such as
     * XPath or number errors, propagate to doInBackground. The stream is closed in finally, but
     * conn.disconnect runs only on the normal path.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read and connect timeouts are 100 seconds each.
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Clears all slot flags before parsing, so users_list shows only this reply's items.
            num = new int[5000];
            String dataurl = "";
            // The body starts with a leading & before xml=1, and each value is URL-encoded as
            // UTF-8.
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&region_id=" + URLEncoder.encode("2131361807", "UTF-8");
            dataurl += "&city_id=" + URLEncoder.encode("2131361798", "UTF-8");
            dataurl += "&cat_id=" + URLEncoder.encode("2131361797", "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            // the request body carries the session, so only the address is logged
            Log.d("dataurl", String.valueOf(url));

            // The form content type matches the &-joined body written below.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            conn.setDoInput(true);
            // getOutputStream opens the connection, and the flushed body is sent before
            // getResponseCode waits for the reply.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            int response = conn.getResponseCode();

            // Any status other than 200 leaves every field as it was, so XmlSum and XmlSession
            // keep their earlier values (0 and empty on the first run).
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml","http_ok");
                is = conn.getInputStream();

                InputSource inputSrc = new InputSource(is);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                // evaluate parses the whole stream into a DOM and returns every item element, at
                // any depth, in document order.
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                if ((nodes != null) && (nodes.getLength() > 0)) {
                    Log.d("My","obr");
                    for (int i = 0, len = nodes.getLength(); i < len; i++) {
                        Node node = nodes.item(i);
                        // Item 0 is the header; title, next, posts_new, sum and session are read
                        // from its direct children, and any other tag is ignored.
                        if (i == 0) {
                            // first item holds the list header
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                // process child node
                                if ("title".equals(child.getNodeName()))
                                    XmlTitle = child.getTextContent();
                                if ("next".equals(child.getNodeName()))
                                    XmlNext = child.getTextContent();

                                if ("posts_new".equals(child.getNodeName()))
                                    XmlPosts_new = child.getTextContent();

                                // Integer.parseInt throws on empty or non-numeric text, which
                                // aborts the rest of the parse.
                                if ("sum".equals(child.getNodeName()))
                                    XmlSum = Integer.parseInt(child.getTextContent());
                                if ("session".equals(child.getNodeName()))
                                    XmlSession = child.getTextContent();
                            }
                        } else {
                            // Item i (i >= 1) goes to slot i - 1; for example, the third item, i =
                            // 2, fills slot 1.
                            num[i - 1] = 1;
                            Log.d("Log", "i=" + i);
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                // process child node

                                if ("id".equals(child.getNodeName()))
                                    ids[i - 1] = Integer.parseInt(child.getTextContent());
                                if ("title".equals(child.getNodeName()))
                                    titles[i - 1] = child.getTextContent();
                                if ("name".equals(child.getNodeName()))
                                    names[i - 1] = child.getTextContent();
                                if ("city_name".equals(child.getNodeName()))
                                    city_names[i - 1] = child.getTextContent();
                                if ("content".equals(child.getNodeName()))
                                    contents[i - 1] = child.getTextContent();
                                if ("age".equals(child.getNodeName()))
                                    ages[i - 1] = child.getTextContent();
                                if ("image_s_url".equals(child.getNodeName()))
                                    image_s_urls[i - 1] = child.getTextContent();
                                if ("image_m_url".equals(child.getNodeName()))
                                    image_m_urls[i - 1] = child.getTextContent();
                                if ("premium".equals(child.getNodeName()))
                                    premiums[i - 1] = Integer.parseInt(child.getTextContent());
                                if ("premium_hidden".equals(child.getNodeName()))
                                    premiums_hidden[i - 1] = Integer.parseInt(child.getTextContent());
                                if ("date_vizit".equals(child.getNodeName()))
                                    date_vizits[i - 1] = child.getTextContent();

                                if ("posts".equals(child.getNodeName()))
                                    posts[i - 1] = child.getTextContent();

                                if ("user_id".equals(child.getNodeName()))
                                    user_id[i - 1] = Integer.parseInt(child.getTextContent());
                            }

                        }


                    }
                }
            }
            // Reached only when nothing above threw, including the non-200 case.
            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // is stays null when the status was not 200 or the request failed before reading.
            if (is != null) {
                is.close();
            }
        }

    }

}
