/*
 * Shows one chat conversation with another user: it polls the server for the thread's posts, sends
 * typed messages, and can fetch that user's profile to open it in a separate screen. Every request
 * goes through DownloadPageTask. On a background thread, downloadOneUrl POSTs form data built from
 * the session and the target ids, then parses the XML reply into this activity's fields. On the
 * main thread, onPostExecute reads those fields to rebuild the list, update the chats button and
 * handle a send or profile reply. A Chronometer started in onCreate starts a new posts request
 * roughly every five seconds.
 */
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
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * The fields below are the state shared between the background parse and onPostExecute; values
 * parsed from one reply stay in place until the next parsed reply resets or overwrites them.
 */
public class ChatviewActivity extends AppCompatActivity {

    /**
     * Replaced with a new adapter each time the list is redrawn in onPostExecute.
     */
    ChatviewListAdapter ChatviewListAdapter;

    ImageView imageView_chatview_image_s;
    TextView textView_chatview_user_title;
    EditText editText_chatview_msg;

    ListView listView_chatview;

    ScrollView scrollView_chatview_chats;
    TextView textView_chatview_chats;

    Button button_chatview_chats;

    /**
     * Header values taken from the first item of a reply; XmlPosts_new is also saved under
     * "posts_new" so it survives between launches.
     */
    String XmlMessage = "", XmlStatus = "", XmlPosts = "", XmlPosts_new = "", XmlSession = "", XmlAction = "";
    /**
     * XmlSum and XmlStatusName are compared with their Old copies in onPostExecute to decide
     * whether the list must be rebuilt.
     */
    int XmlStatusName = 0, XmlStatusNameOld = 0, XmlSumOld = 0, XmlSum = 0;

    /**
     * A posts request sends contact_id when it is above 0, otherwise user_user_id; sends and
     * profile requests always use user_user_id.
     */
    int contact_id = 0, user_user_id = 0;

    /**
     * Parallel arrays where slot i-1 holds reply item i; num marks a slot as filled by an id
     * element. Each is reallocated at 1000 slots on every successful parse, so at most 999 posts
     * fit in one reply.
     */
    int[] num = new int[1000];
    int[] ids = new int[1000];
    String[] user_names = new String[1000];
    String[] contents = new String[1000];
    String[] status_names = new String[1000];
    int[] gift_ids = new int[1000];
    String[] gift_urls = new String[1000];

    //userview
    String user_image_s_url;
    String user_title;
    String user_city_name;
    //

    ArrayList<Chatview> items = new ArrayList <Chatview> ();

    SharedPreferences mSettings;
    String session;

    ConnectivityManager myConnMgr;
    /**
     * Read once in onCreate; every later request check reuses this snapshot instead of querying
     * the manager again.
     */
    NetworkInfo networkinfo;

    Intent intent_site;

    ProgressDialog pDialog;

    Resources res;

    /**
     * Used only as a once-per-tick callback source for polling, not to show elapsed time.
     */
    private Chronometer mChronometer;

    //userview
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set to 1 by userview so the parser writes every item into slot 0 and onPostExecute opens the
     * profile; reset there after the profile screen is started.
     */
    int user_view = 0;

    /**
     * Profile-only arrays sized for one user; the parser fills them at index 0 while user_view is
     * 1.
     */
    String[] titles = new String[1];
    String[] names = new String[1];
    String[] city_names = new String[1];
    String[] ages = new String[1];
    String[] infos = new String[1];
    String[] greeting= new String[1];
    String[] greetinglenta= new String[1];
    String[] gifts= new String[1];
    String[] gifts_url= new String[1];
    int[] only_photos = new int[1];
    String[] image_s_urls = new String[1];
    String[] image_m_urls = new String[1];
    String[] image_b_urls = new String[1];
    String[] image_b_names = new String[1];
    int[] premiums = new int[1];
    int[] premiums_hidden = new int[1];
    String[] posts = new String[1];
    String[] date_vizits = new String[1];

    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatview);
        setTitle(R.string.app_name);

        res = getResources();

        // Google Analytics: отметка экрана
        if(res.getInteger(R.integer.google_analytics_flag)==1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // An empty string when no session was stored; it is sent with every request.
        session = mSettings.getString("session","");
        // The last saved count of new posts is shown on the chats button before the first reply
        // arrives.
        XmlPosts_new = mSettings.getString("posts_new","");

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        // Not cancelable, so the dialog stays up until onPostExecute or the offline branch of
        // userview hides it.
        pDialog.setCancelable(false);

        button_chatview_chats = (Button) findViewById(R.id.button_chatview_chats);
        if(!XmlPosts_new.equals("")) {
            button_chatview_chats.setText(XmlPosts_new);
        }


        Intent intent = getIntent();
        // Both default to 0 when the extra is absent; contact_id decides which id the posts
        // request carries.
        contact_id = intent.getIntExtra("contact_id", 0);
        user_user_id = intent.getIntExtra("user_user_id", 0);

        //userview
        user_image_s_url = intent.getStringExtra("user_image_s_url");
        user_title = intent.getStringExtra("user_title");
        user_city_name = intent.getStringExtra("user_city_name");
        //

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        imageView_chatview_image_s = (ImageView) findViewById(R.id.imageView_chatview_image_s);
        textView_chatview_user_title = (TextView) findViewById(R.id.textView_users_title);
        editText_chatview_msg = (EditText) findViewById(R.id.editText_chatview_msg);

        // The title comes straight from the intent extra; the later profile request does not
        // update it.
        textView_chatview_user_title.setText(user_title);
        //userview

        if ( networkinfo != null && networkinfo.isConnected() ) {
            // Initial posts load; GlobalVars.test equal to 1 selects the beta host, any other
            // value the main host.
            if(GlobalVars.test==1) new DownloadPageTask().execute("https://beta.chat-service.example/api/dating/contact/posts");
            else new DownloadPageTask().execute("https://chat-service.example/api/dating/contact/posts");
        } else {
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }


        // Picasso shows nophoto2 both while loading and when the image fails to load.
        if(!user_image_s_url.equals("")) Picasso.with(this)
                .load(user_image_s_url)
                .placeholder(R.mipmap.nophoto2)
                .error(R.mipmap.nophoto2)
                .into(imageView_chatview_image_s);


        //timer
        mChronometer = (Chronometer) findViewById(R.id.chronometer);

        // The listener runs on every chronometer tick, but only acts when more than 5000 ms have
        // passed since the base. Example: base 10000, tick at 15100 gives 5100 > 5000, so the base
        // moves to 15100 and a posts request starts; the next one comes after 20100.
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ch) {

                if ((SystemClock.elapsedRealtime() - mChronometer.getBase()) > 5000) {
                    Log.d("5 sec","ok");
                    mChronometer.setBase(SystemClock.elapsedRealtime());

                    if ( networkinfo != null && networkinfo.isConnected() ) {
                        if(GlobalVars.test==1) new DownloadPageTask().execute("https://beta.chat-service.example/api/dating/contact/posts");
                        else new DownloadPageTask().execute("https://chat-service.example/api/dating/contact/posts");
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // Starting from the current time makes the first poll come about five seconds after
        // creation.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();



    }

    //userview
    public void userview(View view) {
        // Read by the parser and by onPostExecute; the profile screen only opens if the reply's
        // action is "userview".
        user_view = 1;

        // Показать окно загрузки
        pDialog.show();

        if ( networkinfo != null && networkinfo.isConnected() ) {
            if(GlobalVars.test==1) new DownloadPageTask().execute("https://beta.chat-service.example/api/dating/users");
            else new DownloadPageTask().execute("https://chat-service.example/api/dating/users");
        } else {
            // No task will run to hide the dialog, so it is hidden here.
            pDialog.hide();
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }


    // Обработка нажатия на кнопки вверху
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The first four branches return true directly; the later ones start their screen and then
        // fall through to the superclass call.
        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, LentaupActivity.class);
            startActivity(intent_site);
            return true;
        } else
        if (id == R.id.action_getup) {
            intent_site = new Intent(this, UpActivity.class);
            startActivity(intent_site);
            return true;
        } else
        if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("sort", "date_vizit");
            startActivity(intent_site);
            return true;
        } else
        if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;

        } else if (id==R.id.action_notice) {
            intent_site = new Intent(this, NoticesActivity.class);
            startActivity(intent_site);
        }

        // These are separate ifs, but a menu item has a single id, so at most one of them matches.
        if (id==R.id.action_settings) {
            intent_site = new Intent(this, SettingsActivity.class);
            startActivity(intent_site);
        }

        if (id==R.id.action_vip) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }

        if (id==R.id.action_support) {
            intent_site = new Intent(this, SupportActivity.class);
            startActivity(intent_site);
        }

        if (id==R.id.action_menusettings) {
            intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }

        if (id==R.id.action_favorites) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("favorite", 1);
            startActivity(intent_site);
        }

        if (id==R.id.action_ignore) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("ignore", 1);
            startActivity(intent_site);
        }

        if (id==R.id.action_guests) {
            intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("guests", 1);
            startActivity(intent_site);
        }

        return super.onOptionsItemSelected(item);
    }


    //send
    public void send(View view) {
        // The message text is read from the input inside downloadOneUrl when the body is built;
        // the field is cleared only after a reply carrying a message.
        if ( networkinfo != null && networkinfo.isConnected() ) {
            if(GlobalVars.test==1) new DownloadPageTask().execute("https://beta.chat-service.example/api/dating/contacts/send");
            else new DownloadPageTask().execute("https://chat-service.example/api/dating/contacts/send");
        } else {
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }



    //users new

    public void users_new(View view) {

        //open user activity
        intent_site = new Intent(this, UsersActivity.class);
        // The "sort" extra tells UsersActivity which ordering to use; users_active passes
        // "date_vizit" instead.
        intent_site.putExtra("sort", "date_add");
        startActivity(intent_site);
    }

    //users active

    public void users_active(View view) {

        //open user activity
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_vizit");
        startActivity(intent_site);
    }

    //chats

    public void chats(View view) {

        // Opens the chats list screen with no extras.
        intent_site = new Intent(this, ChatsActivity.class);
        startActivity(intent_site);
    }

    //vip

    public void vip(View view) {

        //open user activity
        intent_site = new Intent(this, UsersActivity.class);
        // Each of vip, lenta and users opens the same users screen, differing only in the flag
        // extra passed.
        intent_site.putExtra("premium", 1);
        startActivity(intent_site);
    }

    //lenta

    public void lenta(View view) {

        //open user activity
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("lenta", 1);
        startActivity(intent_site);
    }

    //users

    public void users(View view) {

        //open user activity
        intent_site = new Intent(this, UsersActivity.class);
        startActivity(intent_site);
    }


    /**
     * Each instance handles one URL. Results travel through the activity's fields, not through the
     * task's return value.
     */
    private class DownloadPageTask extends AsyncTask<String,Void,List<String>>  {
        // doInBackground - этот метод выполняется на второстепенном потоке. В нем должны
        // содержаться операции обработки сетевых запросов, методы ввода-вывода и
        // другие вызовы, которые могут создать препятствия для работы основного потока.
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // доступ к сколько угодно URL можно было бы получить
            // следующим образом: url[0]. url[1] и т.д.
            try {
                // Only the first URL is used. Any exception, including a NumberFormatException
                // from the XML, is logged here, and onPostExecute still runs with whatever the
                // fields hold.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null; onPostExecute ignores its parameter.
            return null;
        }

        // onPostExecute - этот метод получает результаты, возвращенные методом doIn
        // Background, и использует их в основном потоке.
        @Override
        protected void onPostExecute(List<String> result) {

            // XmlSession is never cleared between replies, so the login screen opens only while no
            // reply so far has carried a non-empty session.
            if(XmlSession.equals("")) {
                intent_site = new Intent(ChatviewActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // The new-posts count is shown and saved each time a task finishes, even when the
            // reply did not change it.
            button_chatview_chats.setText(XmlPosts_new);

            //save settings
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("posts_new", XmlPosts_new);
            editor.apply();

            //close progrees dialog
            pDialog.hide();

            Log.d("XmlAction","="+XmlAction);

            //userview
            if(XmlAction.equals("userview")) {
                //userview in users
                intent_site = new Intent(getApplicationContext(), UserviewActivity.class);

                //передаем значения
                intent_site.putExtra("user_user_ids", ids);
                // ids is the posts array; in profile mode its slot 0 holds the viewed user's id.
                intent_site.putExtra("user_image_m_urls", image_m_urls);
                intent_site.putExtra("user_titles", titles);
                intent_site.putExtra("user_city_names", city_names);
                intent_site.putExtra("user_infos", infos);

                intent_site.putExtra("user_premiums", premiums);
                intent_site.putExtra("user_gifts", gifts);
                intent_site.putExtra("user_gifts_url", gifts_url);
                intent_site.putExtra("user_only_photos", only_photos);
                intent_site.putExtra("user_image_b_names", image_b_names);
                startActivity(intent_site);
                // The profile reply is handled: the next polls read posts again.
                user_view = 0;
                XmlAction = "";
            }
            //

            if(!XmlPosts.equals("") && XmlSum!=XmlSumOld || XmlStatusNameOld!=XmlStatusName) {
                // Because && binds tighter than ||, the list is rebuilt when posts are non-empty
                // and the sum changed, or whenever the status changed. Example: sum 5 to 6 with
                // posts present triggers a rebuild; an unchanged sum with status 0 to 1 triggers
                // one even with empty posts. Recording the Old values stops the same state from
                // rebuilding again.
                XmlStatusNameOld=XmlStatusName;
                XmlSumOld=XmlSum;
                XmlPosts="";

                for(int i=0; i<ids.length; i++) {
                    if(num[i]==1 && gift_ids[i]>0) {
                        String giftContent = ".<br>" + contents[i];
                        SpannableString text = new SpannableString(giftContent);

                        int index = 0;
                        int len = 1;
                        int id=gift_ids[i];
                        // index 0 and length 1 cover only the leading dot of giftContent.
                        insertSmiles(text, index, len, id);
                    }

                }

                // Rebuilt in slot order from filled slots only; the slot position i is passed to
                // each Chatview.
                items.clear();

                for(int i=0; i<ids.length; i++) {
                    if(num[i]==1) items.add(new Chatview(ids[i], i, user_names[i], contents[i], gift_urls[i], status_names[i]));
                }

                // The ListView is looked up again and given the new adapter, which resets its
                // scroll position.
                ChatviewListAdapter = new ChatviewListAdapter(ChatviewActivity.this, items);
                listView_chatview = (ListView) findViewById(R.id.listView_chatview);
                listView_chatview.setAdapter(ChatviewListAdapter);
            }

            // A non-empty message comes back after a send. The input is cleared and the posts are
            // reloaded to show the new entry. XmlMessage is reset once shown and on each successful
            // parse, so neither a plain poll nor a failed reload repeats this.
            if(!XmlMessage.equals("")) {
                editText_chatview_msg.setText("");

                Toast.makeText(ChatviewActivity.this, XmlMessage, Toast.LENGTH_SHORT).show();
                XmlMessage = "";

                if ( networkinfo != null && networkinfo.isConnected() ) {
                    if(GlobalVars.test==1) new DownloadPageTask().execute("https://beta.chat-service.example/api/dating/contact/posts");
                    else new DownloadPageTask().execute("https://chat-service.example/api/dating/contact/posts");
                } else {
                    Toast.makeText(ChatviewActivity.this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

    //insert

    private void insertSmiles(SpannableString str, int index, int len, int id) {
        // Вставка смайлов
        ImageSpan is = new ImageSpan(ChatviewActivity.this, R.mipmap.ic_launcher, ImageSpan.ALIGN_BASELINE);
        // The span covers characters index to index+len, end exclusive, and uses the
        // SPAN_COMPOSING flag.
        str.setSpan(is, index, index + len, Spanned.SPAN_COMPOSING);
    }

    //download
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Assigned only on an HTTP 200 reply, so the finally block closes the stream only in that
        // case.
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, which is 100 seconds.
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);

            conn.setRequestMethod("POST");

            conn.setDoOutput(true);
            // Every parameter is appended with a leading "&", so the body starts with
            // "&xml=1&gzip=1&session=...".
            String dataurl = "";

            dataurl += "&xml=1";

            //gzip
            dataurl += "&gzip=1";

            // Values are URL-encoded as UTF-8 so characters such as spaces or "&" in a message
            // cannot break the form fields.
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // String.valueOf on a Class yields "class " followed by the full class name.
            dataurl += "&activity=" + URLEncoder.encode(String.valueOf(getClass()), "UTF-8");
            dataurl += "&app=" + URLEncoder.encode(getApplicationContext().getPackageName(), "UTF-8");

            // The endpoint is recognised by URL substring. Posts requests carry the chat id,
            // profile requests carry user_id, and any other URL is treated as a send with
            // user2_id, user_id and content.
            if(myurl.contains("contact/posts")) {
                if(contact_id>0) dataurl += "&contact_id=" + URLEncoder.encode(String.valueOf(contact_id), "UTF-8");
                else dataurl += "&user_id=" + URLEncoder.encode(String.valueOf(user_user_id), "UTF-8");
            } else if(myurl.contains("dating/users")) { //useview in users
                dataurl += "&user_id=" + URLEncoder.encode(String.valueOf(user_user_id), "UTF-8");
                Log.d("user_id",""+user_user_id);
            } else {
                dataurl += "&user2_id=" + URLEncoder.encode(String.valueOf(user_user_id), "UTF-8");
                dataurl += "&user_id=" + URLEncoder.encode(String.valueOf(user_user_id), "UTF-8");
                dataurl += "&content=" + URLEncoder.encode(String.valueOf(editText_chatview_msg.getText()), "UTF-8");
            }

            Log.d("url", myurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);

            // After URL encoding, the body contains only ASCII, so the writer's default charset
            // does not change it.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // getResponseCode blocks until the reply arrives. Only 200 is parsed; any other code
            // leaves every field unchanged.
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                //xml
                is = conn.getInputStream();
                InputSource inputSrc = new InputSource(is);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // //item selects every item element in document order: the first is the header,
                // the rest are posts or, in profile mode, profile data.
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                //null values
                XmlStatus = "";
                XmlMessage = "";
                XmlPosts = "";

                num = new int[1000];
                ids = new int[1000];
                user_names = new String[1000];
                contents = new String[1000];
                status_names = new String[1000];
                gift_ids = new int[1000];
                gift_urls = new String[1000];


                //userview
                only_photos = new int[1000];
                //


                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "obr");
                    for (int i = 0, len = nodes.getLength(); i < len; i++) {
                        Node node = nodes.item(i);

                        // The header fields are read only from the first item.
                        if(i==0) {
                            for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if("status".equals(child.getNodeName())) XmlStatus = child.getTextContent();
                                // Integer.parseInt throws on non-numeric text. The exception
                                // leaves this method and is caught in doInBackground, so the rest
                                // of the reply is not parsed.
                                if("status_name".equals(child.getNodeName())) XmlStatusName = Integer.parseInt(child.getTextContent());
                                if("message".equals(child.getNodeName())) XmlMessage = child.getTextContent();
                                if("sum".equals(child.getNodeName())) XmlSum = Integer.parseInt(child.getTextContent());
                                if("action".equals(child.getNodeName())) XmlAction = child.getTextContent();

                                if("posts".equals(child.getNodeName())) XmlPosts = child.getTextContent();
                                if("posts_new".equals(child.getNodeName())) XmlPosts_new = child.getTextContent();
                                if("session".equals(child.getNodeName())) XmlSession = child.getTextContent();
                            }

                        } else {
                            // в режиме userview все записи пишутся в первую ячейку
                            int index = i - 1;
                            if(user_view==1) {
                                index = 0;
                            }
                            for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

                                if("id".equals(child.getNodeName())) {
                                    // A slot counts as a post only when its item has an id
                                    // element; items without one are never listed.
                                    num[index] = 1;
                                    ids[index] = Integer.parseInt(child.getTextContent());
                                }

                                if("user_name".equals(child.getNodeName())) user_names[index] = child.getTextContent();
                                if("content".equals(child.getNodeName())) contents[index] = child.getTextContent();
                                if("status_name".equals(child.getNodeName())) status_names[index] = child.getTextContent();
                                // An empty gift_id becomes 0, which the gift loop in onPostExecute
                                // treats as no gift.
                                if("gift_id".equals(child.getNodeName())) if(child.getTextContent().equals("")) gift_ids[index] = 0; else gift_ids[index] = Integer.parseInt(child.getTextContent());
                                if("gift_url".equals(child.getNodeName())) gift_urls[index] = child.getTextContent();

                                //userview
                                if("only_photo".equals(child.getNodeName())) only_photos[index] = Integer.parseInt(child.getTextContent());

                                if("id".equals(child.getNodeName())) ids[index] = Integer.parseInt(child.getTextContent());

                                if("title".equals(child.getNodeName())) titles[index] = child.getTextContent();
                                if("name".equals(child.getNodeName())) names[index] = child.getTextContent();
                                if("city_name".equals(child.getNodeName())) city_names[index] = child.getTextContent();
                                if("content".equals(child.getNodeName())) contents[index] = child.getTextContent();
                                if("age".equals(child.getNodeName())) ages[index] = child.getTextContent();
                                if("info".equals(child.getNodeName())) infos[index] = child.getTextContent();
                                if("greeting".equals(child.getNodeName())) greeting[index] = child.getTextContent();
                                if("greetinglenta".equals(child.getNodeName())) greetinglenta[index] = child.getTextContent();

                                if("gifts".equals(child.getNodeName())) gifts[index] = child.getTextContent();
                                if("gifts_url".equals(child.getNodeName())) gifts_url[index] = child.getTextContent();
                                if("only_photo".equals(child.getNodeName())) only_photos[index] = Integer.parseInt(child.getTextContent());
                                if("image_s_url".equals(child.getNodeName())) image_s_urls[index] = child.getTextContent();
                                if("image_m_url".equals(child.getNodeName())) image_m_urls[index] = child.getTextContent();
                                if("image_b_url".equals(child.getNodeName())) image_b_urls[index] = child.getTextContent();
                                if("image_b_names".equals(child.getNodeName())) image_b_names[index] = child.getTextContent();
                                if("premium".equals(child.getNodeName())) premiums[index] = Integer.parseInt(child.getTextContent());
                                if("premium_hidden".equals(child.getNodeName())) premiums_hidden[index] = Integer.parseInt(child.getTextContent());
                                if("posts".equals(child.getNodeName())) posts[index] = child.getTextContent();
                                if("date_vizit".equals(child.getNodeName())) date_vizits[index] = child.getTextContent();
                                //

                            }

                        }

                    }

                }
            } else {
                String responseMessage = conn.getResponseMessage() + " . Error Code : " + response;
            }

            // Reached only when no exception occurred earlier in the block.
            conn.disconnect();

        } catch (IOException e) {
            // IOExceptions stop here; other exceptions, such as XPath or number-format errors,
            // propagate to doInBackground.
            e.printStackTrace();

        } finally {
            if (is != null) {
                is.close();
            }
        }

    }

    //send gift

    public void send_gift(View view) {

        // Passes the chat partner's title, small image URL and id; the small image URL is sent
        // under the key user2_image_m_url.
        intent_site = new Intent(this, SendgiftActivity.class);
        intent_site.putExtra("user2_title", user_title);
        intent_site.putExtra("user2_image_m_url", user_image_s_url);
        intent_site.putExtra("user2_id", user_user_id);

        startActivity(intent_site);
    }

}
