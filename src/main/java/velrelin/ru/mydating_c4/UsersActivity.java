/*
 * Shows a grid or list of users that a server returns page by page, and serves the plain grid, the
 * photo feed and the favorite, ignore and guests lists, chosen by intent extras. onCreate reads
 * filters, session and stored coordinates from SharedPreferences and starts a DownloadPageTask. In
 * the background, downloadOneUrl posts the form fields and parses the XML "item" nodes into header
 * fields and into parallel arrays indexed by slot. onPostExecute then stores the premium and photo
 * status and calls users_list, which rebuilds the User rows and, on page 1, attaches the adapter,
 * scroll listener and click listener. Scrolling to the end raises Page and starts another task,
 * and a swipe refresh goes back to Page 1.
 */
package velrelin.ru.mydating_c4;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.iid.InstanceID;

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
 * Список пользователей
 */
public class UsersActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener  {

    TextView textView_users_title;
    Intent intent_site;
    Button button_users_chats;
    GridView gridView_users;
    GridLayout gridView_users2;
    ListView listView_users;
    ListView listView_users_lenta;
    /**
     * The field has the same name as its class. It is an adapter over users, created once in
     * onCreate; users_list attaches it on page 1 and only notifies it on later pages.
     */
    UsersListAdapter UsersListAdapter;
    UsersListLentaAdapter UsersListAdapter_lenta;
    /**
     * Read once in onCreate. onRefresh, both scroll listeners and the token thread all test this
     * same snapshot rather than asking the ConnectivityManager again.
     */
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    String session;
    /**
     * Search filters loaded from preferences in onCreate, with 0 when a key is missing, and sent
     * unchanged as form fields by downloadOneUrl.
     */
    int search_sex_id, search_photo, search_age1, search_age2, search_distance, search_country_id;
    Resources res;
    SharedPreferences mSettings;
    LinearLayout ll_users_lenta;
    int yesphoto;
    /**
     * Index of the last slot filled with a regular user in the parallel arrays below; -1 means
     * none yet. downloadOneUrl increments it before each new user and sets it back to -1 when page
     * 1 is parsed.
     */
    int i2 = -1;
    int i2_old = -1;
    /**
     * Sort key sent to the server; onCreate takes it from the intent and falls back to "date_add"
     * when the extra is absent.
     */
    String sort = "";
    /**
     * Set to 1 in favorite, ignore or guests mode. Then a list view is used, no promo row is
     * added, and click positions map straight to slots without the shift by one.
     */
    int chat = 0;//чаты
    //лента
    int[] num_lenta = new int[30];
    int[] ids_lenta = new int[30];
    String[] titles_lenta = new String[30];
    String[] names_lenta = new String[30];
    String[] contents_lenta = new String[30];
    String[] ages_lenta = new String[30];
    String[] city_names_lenta = new String[30];
    String[] image_s_urls_lenta = new String[30];
    String[] image_m_urls_lenta = new String[30];
    String[] image_b_urls_lenta = new String[30];
    String[] infos_lenta = new String[30];
    String[] gifts_lenta = new String[3000];
    String[] premiums_lenta = new String[3000];
    String[] date_vizits_lenta = new String[3000];
    String[] posts_lenta = new String[3000];
    String[] greeting_lenta = new String[3000];
    /**
     * XmlSum_lenta comes from the header's sum_lenta element; i2_lenta is the feed slot of the
     * item being parsed.
     */
    int XmlSum_lenta = 0, i2_lenta = 0;
    /**
     * Slot flags: num[i] == 1 marks slot i as holding a user to show. users_list walks every slot
     * and adds one row per flagged slot, in slot order.
     */
    int[] num = new int[3000];
    /**
     * These arrays are parallel: slot i of each holds one field of the same regular user, written
     * at index i2 while that user's item is parsed. The click handlers pass whole arrays plus a
     * slot index to the profile screen, so a row's position must equal its slot (after the promo
     * row shift).
     */
    int[] ids = new int[3000];
    String[] titles = new String[3000];
    String[] names =  new String[3000];
    String[] contents =  new String[3000];
    String[] ages =  new String[3000];
    String[] city_names =  new String[3000];
    String[] image_s_urls =  new String[3000];
    String[] image_m_urls =  new String[3000];
    String[] image_b_urls =  new String[3000];
    String[] image_b_names =  new String[3000];
    String[] infos =  new String[3000];
    String[] gifts =  new String[3000];
    String[] gifts_url =  new String[3000];
    int[] only_photos = new int[3000];
    int[] premiums = new int[3000];
    int[] premiums_hidden = new int[3000];
    String[] date_vizits =  new String[3000];
    /**
     * In guests mode users_list copies this into city_names, so the row's location text and the
     * city passed to the profile screen become the visit value.
     */
    String[] date_vizit_guest =  new String[3000];
    String[] posts =  new String[3000];
    String[] greeting =  new String[3000];
    String[] greetinglenta =  new String[3000];
    /**
     * XmlSum is the "sum" of the latest page only; XmlSumAll adds those sums since page 1 and is
     * reset to 0 there.
     */
    int XmlSum = 0,XmlSumAll = 0;
    /**
     * The Xml fields hold header values from the first item of the latest response. Each one is
     * assigned only when its element is present, so a response without an element keeps the
     * previous value.
     */
    String XmlNext = "";
    String XmlTitle  = "";
    String XmlPromoVip = "";String XmlClick = "";
    int XmlPhotoStatus = 0;
    /**
     * A value of 5 makes users_list clear the stored session and open MainActivity instead of
     * drawing.
     */
    int XmlDelete = 0;
    /**
     * Any value other than 0 stops both scroll listeners from asking for another page.
     */
    int XmlEnd = 0;
    int XmlPremium = 0;
    String XmlPosts_new = "";
    String XmlSession = "";
    /**
     * With value 0 and a non-empty session, users_list fetches a push token, at most once per
     * activity instance.
     */
    int XmlGcmtokenflag = 0;
    /**
     * Page number, starting at 1. It is sent in the request, and page 1 resets the slot arrays
     * during parsing and makes users_list attach the adapter instead of notifying it.
     */
    int Page = 1;
    /**
     * Starts from preferences, then is replaced by the server's premium value after each response
     * with a session. Value 1 hides the banner, and a non-zero value at onCreate skips loading the
     * interstitial.
     */
    int premium = 0;
    /**
     * Value 1 selects feed mode: a list layout, "lenta=1" in the request and a feed promo row at
     * the top.
     */
    int lenta = 0;
    String gcm_token = "";
    /**
     * Token states: 0 means not requested, 1 means the fetch is under way and users_list draws
     * nothing, 2 means the fetch has finished and its follow-up request draws normally.
     */
    int get_token = 0;
    /**
     * Coordinates as strings, empty until a fix arrives or a stored one is loaded; sent as lat and
     * lng in every request.
     */
    String gpsLat = "",gpsLng = "";
    //реклама
    int count_activity = 0;
    private InterstitialAd interstitial;
    AdRequest adRequesti;
    //end реклама
    ArrayList<User> users = new ArrayList<User>();
    ArrayList<User> users_lenta = new ArrayList<User>();
    /**
     * Mode flags taken from intent extras; each selects a server filter, the list layout and its
     * own empty-screen text.
     */
    int favorite = 0,ignore = 0,guests=0;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Paging guard: a scroll listener sets it to false before requesting the next page, and
     * onPostExecute sets it back to true after users_list. This keeps repeated scroll events from
     * starting overlapping page requests.
     */
    private boolean loading = true;

    //refresh
    private SwipeRefreshLayout mSwipeRefreshLayout;
    //конец refresh

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen by overwriting: activity_users stays in feed mode, and the grid
        // layout replaces it otherwise.
        setContentView(R.layout.activity_users);
        setTitle(R.string.app_name);
        Intent intent = getIntent();
        // Read only for logging here; lenta() sets this extra on the intent it starts.
        int ads_view = intent.getIntExtra("ads_view",0);
        Log.d("ads_view get",""+ads_view);
        lenta = intent.getIntExtra("lenta",0);
        if(lenta == 0) {
            setContentView(R.layout.activity_users_grid);
        }//end лента
        sort = intent.getStringExtra("sort");
        if(sort == null){
            sort = "date_add";
        }
        favorite = intent.getIntExtra("favorite",0);
        ignore = intent.getIntExtra("ignore",0);
        guests = intent.getIntExtra("guests",0);
        // The list modes override the grid layout set above. The final layout must agree with the
        // later choice between listView_users and gridView_users, because findViewById searches
        // only the layout set last.
        if(favorite == 1 || ignore == 1 || guests == 1){
            chat = 1;
            setContentView(R.layout.activity_users);
        }
        res = getResources();
        //Google analitics
        if(res.getInteger(R.integer.google_analytics_flag) == 1){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }//end Google analitics
        //настройки
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        // The last stored coordinates are used until the location listener delivers new ones.
        gpsLat = mSettings.getString("gpsLat","");
        gpsLng = mSettings.getString("gpsLng","");
        premium = mSettings.getInt("premium", 0);
        // Registers the location listener. Fixes arrive later and asynchronously, so the first
        // request below goes out with the stored (possibly empty) coordinates.
        get_gps();
        //реклама
        count_activity = mSettings.getInt("count_activity", 11);
        Log.d("count_activity",""+count_activity);
        // The interstitial is created in every case because lenta() calls setAdListener and
        // isLoaded on it; it is only loaded when the counter and premium checks pass.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(res.getString(R.string.banner_ad_unit_id_pages));
        count_activity++;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("count_activity", count_activity);
        editor.apply();
        // Example: after a reset to 0, creations store 1 to 10 and load nothing, and the next one
        // stores 11 and loads an ad for a non-premium user.
        if(count_activity > 10){
            if(premium == 0) {
                // Create ad request.
                // Begin loading your interstitial.
                adRequesti = new AdRequest.Builder().build();
                interstitial.loadAd(adRequesti);
            }//end  если не премиум
        }//end реклама
        myConnMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();
        textView_users_title = (TextView) findViewById(R.id.textView_users_title);
        // An empty string when no session is stored; it is still sent, and the server's reply
        // decides whether onPostExecute shows the No_session toast.
        session = mSettings.getString("session", "");
        XmlPosts_new = mSettings.getString("posts_new","");
        search_sex_id = mSettings.getInt("search_sex_id", 0);
        search_photo = mSettings.getInt("search_photo", 0);
        search_age1 = mSettings.getInt("search_age1", 0);
        search_age2 = mSettings.getInt("search_age2", 0);
        search_distance = mSettings.getInt("search_distance", 0);
        search_country_id = mSettings.getInt("search_country_id", 0);
        button_users_chats = (Button) findViewById(R.id.button_users_chats);
        // Shows the new-posts count saved by an earlier users_list, before this instance's own
        // response arrives.
        if(!XmlPosts_new.equals("")){
            button_users_chats.setText(XmlPosts_new);
        }
        textView_users_title = (TextView) findViewById(R.id.textView_users_title);

        // First page request; GlobalVars.test set to 1 selects the beta host instead of the main
        // one.
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/users");
            } else {
                new DownloadPageTask().execute("https://dating-app.example/api/dating/users");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
        // Creating the adapter and finding the views after the task is started still works,
        // because onPostExecute runs on the main thread and cannot run before onCreate returns.
        UsersListAdapter = new UsersListAdapter(this, users);
        if(lenta == 1 ||chat == 1) {
            listView_users = (ListView) findViewById(R.id.listView_users);
        }//end лента
        else{
            gridView_users = (GridView) findViewById(R.id.gridView_users);
        }
        //refresh

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // конец refresh

        Log.d("premium","="+premium);
    }//конец OnCreate

    //Обновление
    @Override
    public void onRefresh() {
        // The reload starts one second after the gesture, and the spinner is hidden at the start
        // of that run rather than when the new data arrives.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                Log.d("onRefresh","=");
                // Only slots 0..XmlSumAll are cleared here; downloadOneUrl starts i2 and XmlSumAll
                // afresh when page 1 is parsed.
                for(int t_i =0;t_i<=XmlSumAll;t_i++){
                    num[t_i] = 0;
                }
                // With Page back at 1, downloadOneUrl resets i2 and XmlSumAll, and users_list
                // attaches the adapter and listeners again instead of only notifying.
                Page = 1;
                Log.d("UPDATE","update");
                if (networkinfo != null && networkinfo.isConnected()) {
                    if(GlobalVars.test == 1) {
                        new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/users");
                    }else {
                        new DownloadPageTask().execute("https://dating-app.example/api/dating/users");
                    }
                }else {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, 1000);
    }//end onRefresh
    //end обновление

    //Выборка списка Пользователей
    public void users_list() {
        // Value 5 drops the stored session and opens MainActivity. startActivity on its own leaves
        // this activity in the task beneath it.
        if (XmlDelete == 5) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("session", "");
            editor.apply();
            intent_site = new Intent(this, MainActivity.class);
            startActivity(intent_site);
        }//end 5
        else {//все ок
            // The banner is hidden for premium users or when the latest page reported a sum of 0
            // or less; otherwise Ads.showBanner fills it.
            if (premium == 1 || XmlSum <= 0) {
                findViewById(R.id.banner).setVisibility(View.GONE);
            } else {
                Ads.showBanner(this);
            }
            Log.d("End", ""+XmlEnd);
            // The token is fetched at most once. It is fetched only when the server flags that it
            // has none and a session exists. get_token is set here, before the thread starts, so
            // the check at the next step already sees it and no page is drawn (or scrolled) until
            // the token's request, made with page 1, answers.
            if(XmlGcmtokenflag == 0 && !XmlSession.equals("") && get_token == 0){
                get_token = 1;
                new Thread(new Runnable() {
                    public void run() {
                        // do background stuff here
                        InstanceID instanceID = InstanceID.getInstance(UsersActivity.this);
                        try {
                            // If getToken throws, gcm_token stays empty, and the follow-up request
                            // still goes out without a gcm_token field.
                            gcm_token = instanceID.getToken("YOUR_GCM_SENDER_ID","GCM",null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Past 1: the reply of the request below is drawn.
                        get_token = 2;
                        Log.d("token:", "".equals(gcm_token) ? "empty" : "received");
                        if (networkinfo != null && networkinfo.isConnected()) {
                            if(GlobalVars.test == 1) {
                                new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/users");
                            }else {
                                new DownloadPageTask().execute("https://dating-app.example/api/dating/users");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).start();
            }
            // While the token round-trip is under way (get_token == 1), the list is not drawn; the
            // request started with the token (get_token == 2) supplies the data instead.
            if(get_token != 1) {
                // Header values are shown, and posts_new is saved so the next onCreate can show
                // the count at once.
                textView_users_title.setText(XmlTitle);
                button_users_chats.setText(XmlPosts_new);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("posts_new", XmlPosts_new);
                editor.putString("promo_vip", XmlPromoVip);
                editor.apply();

                // Example: page 1 in favorite mode with no items leaves XmlSumAll at 0, and the
                // whole layout is replaced by the empty screen with its text. In plain or feed
                // mode nothing is changed, so rows drawn earlier stay on screen.
                if (XmlSumAll <= 0 ) {
                    if(favorite == 1){
                        Log.d("favorite","=0");
                        setContentView(R.layout.empty);
                        TextView textView_empty = (TextView) findViewById(R.id.textView_empty);
                        textView_empty.setText(res.getString(R.string.empty_favorite));
                    }//end Нет Избранных
                    else if(guests == 1){
                        Log.d("guest","=0");
                        setContentView(R.layout.empty);
                        TextView textView_empty = (TextView) findViewById(R.id.textView_empty);
                        textView_empty.setText(res.getString(R.string.empty_guests));
                    }//end Нет гостей
                    else if(ignore == 1){
                        Log.d("favorite","=0");
                        setContentView(R.layout.empty);
                        TextView textView_empty = (TextView) findViewById(R.id.textView_empty);
                        textView_empty.setText(res.getString(R.string.empty_ignore));
                        // In ignore mode the picture is taken out of its parent, so only the text
                        // is left.
                        ImageView imageView_empty = (ImageView)findViewById(R.id.imageView_empty);
                        ((ViewGroup) imageView_empty.getParent()).removeView(imageView_empty);
                    }//ignore 0
                }else {
                    // Rows are rebuilt from scratch because the slot arrays already hold every
                    // page loaded since page 1.
                    users.clear();
                    String turl;
                    // The first row is a promo row with id -1 and index -1: the feed promo in feed
                    // mode, the VIP offer in plain grid mode. The chat modes get none, which is
                    // why their click handler does not shift positions.
                    if(lenta == 1) {
                        turl = "https://dating-app.example/images/get_lenta.png";
                        users.add(new User(res.getString(R.string.Popast_v_fotolenta),true,-1,-1,turl,turl,"","",
                                0,0,1,"","",0,0,""));
                    }//end Лента
                    else if(favorite != 1 && ignore != 1 && guests != 1) {
                            turl = "https://dating-app.example/images/get_vip.png";
                            users.add(new User(res.getString(R.string.Get_vip),true,-1,-1,turl,turl,"","",
                                    0,0,0,"","",0,0,""));
                    }
                    // Slots are filled one after another from 0, so the flagged slots form an
                    // unbroken run. Example: 40 users give slots 0 to 39 and rows 1 to 40 after
                    // the promo row.
                    for (int i = 0; i < ids.length; i++) {
                        if (num[i] == 1) {
                            if(guests == 1){
                                // This overwrites city_names for good, so the value passed to the
                                // profile screen is also the visit value.
                                city_names[i] = date_vizit_guest[i];
                            }//end Гости
                            users.add(new User(titles[i],true,ids[i],i,image_s_urls[i],
                                    image_m_urls[i],posts[i],city_names[i],premiums[i],premiums_hidden[i],
                                    lenta,greeting[i],greetinglenta[i],chat,0,""));

                        }//end  num==1
                    }//end for
                    // On later pages the adapter is already attached and only needs a refresh; on
                    // page 1 the adapter and both listeners are set again, replacing any earlier
                    // ones.
                    if (Page > 1) {
                        UsersListAdapter.notifyDataSetChanged();
                    }//end Страница выше 1
                    else {
                        if(lenta == 1 || chat == 1) {
                            listView_users.setAdapter(UsersListAdapter);
                        }else {
                            gridView_users.setAdapter(UsersListAdapter);
                        }
                        // Same test as the adapter choice above: the grid is used only outside
                        // feed and chat modes.
                        if(lenta != 1 && chat != 1) {
                            gridView_users.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {
                                    if (visibleItemCount > 0) {
                                        // The end is reached when the last item is visible.
                                        // Example: first visible 14 plus 6 visible equals 20
                                        // total, so page 2 is requested once, and loading stays
                                        // false until onPostExecute.
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && loading) {
                                            //Если в конеце списка
                                            if (XmlEnd == 0) {
                                                loading = false;
                                                Log.d("next", "next");
                                                Page += 1;
                                                i2_old = i2;
                                                if (networkinfo != null && networkinfo.isConnected()) {
                                                    if(GlobalVars.test == 1) {
                                                        new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/users");
                                                    }else {
                                                        new DownloadPageTask().execute("https://dating-app.example/api/dating/users");
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(),  res.getString(R.string.no_internet),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }//end Если не в конце всего
                                        }//end Если в конеце списка
                                    }//end COUNT
                                }//end Листание
                            });
                            //Click на User
                            gridView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Shifts past the promo row: tapping row 3 opens slot 2, and
                                    // row 0 gives -1, which opens the promo target.
                                    position -= 1;
                                    if(position < 0){
                                        if(lenta == 1){
                                            intent_site = new Intent(UsersActivity.this, LentaupActivity.class);
                                        }//end lenta
                                        else{
                                            intent_site = new Intent(UsersActivity.this, VipActivity.class);
                                        }
                                        startActivity(intent_site);
                                    }//end В начале
                                    else {
                                        Log.d("Log", "pos" + position);
                                        intent_site = new Intent(UsersActivity.this, UserviewActivity.class);
                                        // Besides the tapped user's fields, the whole arrays and
                                        // count_users (the XmlSumAll total) are passed, together
                                        // with the slot as num_users, so the profile screen can
                                        // move between users.
                                        intent_site.putExtra("search_user_id", ids[position]);
                                        intent_site.putExtra("user_user_id", ids[position]);
                                        intent_site.putExtra("user_image_m_url", image_m_urls[position]);
                                        intent_site.putExtra("user_title", titles[position]);
                                        intent_site.putExtra("user_city_name", city_names[position]);
                                        intent_site.putExtra("user_info", infos[position]);
                                        intent_site.putExtra("user_gift", gifts[position]);
                                        intent_site.putExtra("user_gift_url", gifts_url[position]);
                                        intent_site.putExtra("num_users", position);
                                        intent_site.putExtra("count_users", XmlSumAll);
                                        intent_site.putExtra("user_user_ids", ids);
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
                                    }
                                }
                            });//end click
                        }//end Не лента
                        else{
                            listView_users.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {
                                    if (visibleItemCount > 0) {
                                        if (firstVisibleItem + visibleItemCount == totalItemCount && loading) {
                                            //Если в конеце списка
                                            if(XmlSum>0 && loading){
                                                if (XmlEnd == 0) {
                                                    loading = false;
                                                    Log.d("next", "next");
                                                    Page += 1;
                                                    i2_old = i2;
                                                    if (networkinfo != null && networkinfo.isConnected()) {
                                                        if(GlobalVars.test == 1) {
                                                            new DownloadPageTask().execute("https://beta.dating-app.example/api/dating/users");
                                                        }else {
                                                            new DownloadPageTask().execute("https://dating-app.example/api/dating/users");
                                                        }
                                                    } else {
                                                        Toast.makeText(getApplicationContext(),  res.getString(R.string.no_internet),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }//end Если не в конце всего
                                            }//end count>0
                                        }//end Если в конеце списка
                                    }//end COUNT
                                }//end Листание
                            });
                            //Click на User
                            listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    //Вип
                                    if(chat != 1) {
                                        // Only non-chat lists have the promo row; in chat modes
                                        // position is already the slot.
                                        position -= 1;
                                    }
                                    if ((position < 0 && chat != 1)) {
                                        if(lenta == 1){
                                            intent_site = new Intent(UsersActivity.this, LentaupActivity.class);
                                        }//end lenta
                                        else{
                                            intent_site = new Intent(UsersActivity.this, VipActivity.class);
                                        }
                                        startActivity(intent_site);
                                    }//end Вип
                                    else {

                                        Log.d("Log", "pos" + position);
                                        intent_site = new Intent(UsersActivity.this, UserviewActivity.class);
                                        intent_site.putExtra("search_user_id", ids[position]);
                                        intent_site.putExtra("user_user_id", ids[position]);
                                        intent_site.putExtra("user_image_m_url", image_m_urls[position]);
                                        intent_site.putExtra("user_title", titles[position]);
                                        intent_site.putExtra("user_city_name", city_names[position]);
                                        intent_site.putExtra("user_info", infos[position]);
                                        intent_site.putExtra("user_gift", gifts[position]);
                                        intent_site.putExtra("user_gift_url", gifts_url[position]);
                                        // Unlike the grid handler, this one also passes the tapped
                                        // user's own only_photo value.
                                        intent_site.putExtra("user_only_photo", only_photos[position]);
                                        Log.d("XmlSum", "=" + XmlSum);
                                        intent_site.putExtra("num_users", position);
                                        intent_site.putExtra("count_users", XmlSumAll);
                                        intent_site.putExtra("user_user_ids", ids);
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
                                    }
                                }
                            });//end click
                        }//end лента

                    }
                }//end есть пользователи или гости
            }//end get token

        }//end все ок
    }//end users list
    //end Вывод Пользователей

    //Новые
    public void users_new(View view) {

        // Opens a fresh instance of this screen with the "date_add" sort; this instance stays
        // beneath it.
        intent_site = new Intent(this,UsersActivity.class);
        intent_site.putExtra("sort","date_add");

        startActivity(intent_site);
    }
    //end Новые

    //Онлайн
    public void users_active(View view) {

        // Same as users_new but sorted by "date_vizit".
        intent_site = new Intent(this,UsersActivity.class);
        intent_site.putExtra("sort","date_vizit");

        startActivity(intent_site);
    }
    //end Онлайн

    //Кнопка Мои чаты
    public void chats(View view) {

        intent_site = new Intent(this,ChatsActivity.class);

        startActivity(intent_site);
    }
    //end Кнопка Мои чаты

    //лента
    public void lenta(View view) {

        // The intent is prepared before the ad listener is set, because onAdClosed opens it only
        // after the ad is dismissed.
        intent_site = new Intent(this,UsersActivity.class);
        intent_site.putExtra("lenta",1);
        intent_site.putExtra("ads_view",1);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startActivity(intent_site);
            }
        });
        // If no ad has finished loading (or none was requested in onCreate), the feed opens at
        // once.
        if(interstitial.isLoaded()) {
            SharedPreferences.Editor editor = mSettings.edit();
            // Resetting the counter means the next ten creations skip loading an ad.
            editor.putInt("count_activity", 0);
            editor.apply();
            interstitial.show();
        }
        else{
            startActivity(intent_site);
        }
        Log.d("lenta","lenta");
    }//end tab lenta
    //end лента

    //  вкладка users
    public void users(View view) {

        // No extras are set, so the new instance uses the "date_add" sort and the plain grid.
        intent_site = new Intent(this,UsersActivity.class);

        startActivity(intent_site);
    }
    //end вкладка users

    //Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }//end menu



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The first four items return true at once; the later ones start their screen and then
        // fall through to the superclass call.
        if (id == R.id.action_lenta) {intent_site = new Intent(this, LentaupActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_getup) {intent_site = new Intent(this, UpActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_users) {intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("sort","date_vizit");
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_filter) {intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;
        }
        if (id == R.id.action_notice) {intent_site = new Intent(this, NoticesActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_settings) {intent_site = new Intent(this, SettingsActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_vip) {intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }
        if (id == R.id.action_support) {intent_site = new Intent(this, SupportActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_menusettings) {intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }

        // Favorites, ignore and guests open new instances of this screen with the matching flag,
        // which selects the list layout and the server filter.
        if (id == R.id.action_favorites) {intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("favorite",1);
            startActivity(intent_site);
        }

        if (id == R.id.action_ignore) {intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("ignore",1);
            startActivity(intent_site);
        }

        if (id == R.id.action_guests) {intent_site = new Intent(this, UsersActivity.class);
            intent_site.putExtra("guests",1);
            startActivity(intent_site);
        }
        return super.onOptionsItemSelected(item);
    }//end onOptions tems
    //Меню


    //Получить список пользователей
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Runs on the AsyncTask thread and writes the shared fields that onPostExecute then reads
        // on the main thread.
        InputStream inputstream = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: 100000 ms is 100 seconds.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is a form-encoded string built by concatenation. Every field begins with
            // "&", the variable values go through URLEncoder, and the constant flags do not. The
            // page number is sent twice as "p".
            String dataurl = "";
            dataurl += "&xml=" + 1;
            dataurl += "&gzip=" + 1;
            dataurl += "&version=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.version)), "UTF-8");
            dataurl += "&p=" + URLEncoder.encode(""+Page, "UTF-8");
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            //города
            if(search_country_id > 0) {
                dataurl += "&country_id=" + URLEncoder.encode(String.valueOf(search_country_id), "UTF-8");
            }
            else{
                if(res.getInteger(R.integer.cat_id)<=0){
                    dataurl += "&country_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.country_id)), "UTF-8");
                }
            }//end если 0
            dataurl += "&region_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.region_id)), "UTF-8");
            dataurl += "&city_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.city_id)), "UTF-8");
            //end города
            dataurl += "&cat_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.cat_id)), "UTF-8");//Рубрика
            dataurl += "&sex_id=" + URLEncoder.encode(String.valueOf(search_sex_id), "UTF-8");
            dataurl += "&photo=" + URLEncoder.encode(String.valueOf(search_photo), "UTF-8");
            dataurl += "&age1=" + URLEncoder.encode(String.valueOf(search_age1), "UTF-8");
            dataurl += "&age2=" + URLEncoder.encode(String.valueOf(search_age2), "UTF-8");
            dataurl += "&distance=" + URLEncoder.encode(String.valueOf(search_distance), "UTF-8");
            dataurl += "&limit=" + 1;
            dataurl += "&sort=" + URLEncoder.encode(String.valueOf(sort), "UTF-8");
            dataurl += "&p=" + URLEncoder.encode(String.valueOf(Page), "UTF-8");
            dataurl += "&lat=" + URLEncoder.encode(String.valueOf(gpsLat), "UTF-8");
            dataurl += "&lng=" + URLEncoder.encode(String.valueOf(gpsLng), "UTF-8");
            if(favorite == 1) {
                dataurl += "&favorite=" + 1;
            }
            if(ignore == 1) {
                dataurl += "&ignore=" + 1;
            }
            if(guests == 1) {
                dataurl += "&guests=" + 1;
            }

            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // The token field is added only after the token thread has stored a non-empty value.
            if(!gcm_token.equals("")){
                dataurl += "&gcm_token=" + URLEncoder.encode(gcm_token, "UTF-8");
            }//end если токен получен
            if(lenta == 1) {//лента
                Log.d("premium","ok");
                dataurl += "&lenta=" + 1;
            }//end лента


            // Only the endpoint is logged, not the form body.
            Log.d("dataurl", myurl);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset",  "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(dataurl);
            wr.flush();
            int responseCode = connection.getResponseCode();
            // Only a 200 reply is parsed. Any other code leaves every field unchanged, and
            // onPostExecute still draws from the previous values.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();
                InputSource InputSrc = new InputSource(inputstream);
                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";

                // The XPath "//item" query reads the whole stream and returns every item element
                // in document order. The first is the header, and each later one is a user.
                NodeList nodes = (NodeList) xpath.evaluate(expression, InputSrc,
                        XPathConstants.NODESET);
                // lenta_flag lives outside the loop, so within an item every field is routed by
                // the value seen last. The lenta_flag element must therefore come before the other
                // fields of its item, or they land in the previous item's slot.
                int lenta_flag = 0,i_lenta = 0;
                i2_lenta = 0;
                // Page 1 (the first load, a refresh or the token's request) starts the slots
                // afresh, so the rows sit at the list positions that the click handlers use.
                if (Page == 1) {
                    // Clears the flags up to the previous i2, so leftover slots from a longer
                    // earlier list are not shown again.
                    for (int t_i = 0; t_i <= i2; t_i++) {
                        num[t_i] = 0;
                    }
                    i2 = -1;
                    XmlSumAll = 0;
                }
                // On an empty reply page 1 has already been cleared and XmlSumAll stays 0, so
                // users_list shows the empty state or draws nothing.
                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "obr");
                    int len = nodes.getLength();
                    for (int i = 0; i < len; i++) {
                        Node node = nodes.item(i);
                    //Массив
                        if (i == 0) {
                            Node child = node.getFirstChild();
                            while (child != null) {
                                if("title".equals(child.getNodeName())){
                                    XmlTitle = child.getTextContent();
                                }
                                if("promo_vip".equals(child.getNodeName())){
                                    XmlPromoVip = child.getTextContent();
                                }
                                if("title_click".equals(child.getNodeName())){
                                    XmlClick = child.getTextContent();
                                }
                                if("next".equals(child.getNodeName())){
                                    XmlNext = child.getTextContent();
                                }
                                if("posts_new".equals(child.getNodeName())){
                                    XmlPosts_new = child.getTextContent();
                                }
                                if("sum".equals(child.getNodeName())) {
                                    XmlSum = Integer.parseInt(child.getTextContent());
                                    Log.d("XmlSum xml", "=" + XmlSum);
                                    // "sum" is counted per page, but XmlSumAll adds it up across
                                    // the pages loaded since page 1. Example: two pages of 20
                                    // give XmlSum = 20 and XmlSumAll = 40.
                                    XmlSumAll += XmlSum;
                                }
                                if("end".equals(child.getNodeName())) {
                                    XmlEnd = Integer.parseInt(child.getTextContent());
                                    Log.d("XmlEnd xml", "=" + XmlEnd);
                                }
                                if("photo_status".equals(child.getNodeName())) {
                                    XmlPhotoStatus = Integer.parseInt(child.getTextContent());
                                    Log.d("XmlPhotoStatus", "=" + XmlPhotoStatus);
                                }
                                if("premium".equals(child.getNodeName())) {
                                    XmlPremium = Integer.parseInt(child.getTextContent());
                                    Log.d("XmlPremium xml", "=" + XmlPremium);
                                }
                                if("sum_lenta".equals(child.getNodeName())) {
                                    XmlSum_lenta = Integer.parseInt(child.getTextContent());
                                }
                                if("gcm_token_flag".equals(child.getNodeName())){
                                    XmlGcmtokenflag = Integer.parseInt(child.getTextContent());
                                    Log.d("XmlGcmtokenflag",""+XmlGcmtokenflag);
                                }
                                if("delete".equals(child.getNodeName())){
                                    XmlDelete = Integer.parseInt(child.getTextContent());
                                }
                                // An empty or missing session makes onPostExecute show the
                                // No_session toast and skip users_list. A value stays set until a
                                // later response sends this element again.
                                if("session".equals(child.getNodeName())){
                                    XmlSession = child.getTextContent();
                                    Log.d("XmlSession", "received");
                                }
                                child = child.getNextSibling();
                            }
                        }//end 0
//массив
                        else{
                            Node child = node.getFirstChild();
                            while (child != null) {
                                // Feed items get consecutive slots from 0 within this response;
                                // every other item advances i2 and flags its slot for users_list.
                                if("lenta_flag".equals(child.getNodeName())){
                                    lenta_flag = Integer.parseInt(child.getTextContent());
                                    if(lenta_flag == 1){
                                        i_lenta += 1;
                                        i2_lenta = i_lenta - 1;
                                        num_lenta[i2_lenta] = 1;
                                    }else {
                                        // i2 is reset only when page 1 is parsed, so each later
                                        // page's regular users are appended after the previous
                                        // ones. Example: page 1 fills slots 0..19, and page 2
                                        // then starts at slot 20.
                                        i2 += 1;
                                        num[i2] = 1;
                                    }
                                }
                                if("id".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        ids_lenta[i2_lenta] = Integer.parseInt(child.getTextContent());
                                    }
                                    else {
                                        ids[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if("title".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        titles_lenta[i2_lenta] = child.getTextContent();
                                    }else{
                                        titles[i2] = child.getTextContent();
                                    }
                                }
                                if("name".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        names_lenta[i2_lenta] = child.getTextContent();
                                    }else{
                                        names[i2] = child.getTextContent();
                                    }
                                }
                                if("city_name".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        city_names_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        city_names[i2] = child.getTextContent();
                                    }
                                }
                                if("content".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        contents_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        contents[i2] = child.getTextContent();
                                    }
                                }
                                if("age".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        ages_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        ages[i2] = child.getTextContent();
                                    }
                                }
                                if("info".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        infos_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        infos[i2] = child.getTextContent();
                                    }
                                }
                                if("greeting".equals(child.getNodeName())){
                                    if(lenta_flag == 1){
                                        greeting_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        greeting[i2] = child.getTextContent();
                                    }
                                }
                                // greetinglenta, gifts_url, only_photo and image_b_names are kept
                                // only for regular users; feed items have no arrays for them.
                                if("greetinglenta".equals(child.getNodeName()) && lenta_flag != 1){
                                    greetinglenta[i2] = child.getTextContent();
                                }
                                if("gifts".equals(child.getNodeName())){
                                    if(lenta_flag == 1) {
                                        gifts_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        gifts[i2] = child.getTextContent();
                                    }
                                }
                                if("gifts_url".equals(child.getNodeName()) && lenta_flag !=1){
                                    gifts_url[i2] = child.getTextContent();
                                }
                                if("only_photo".equals(child.getNodeName()) ){
                                    if(lenta_flag != 1) {
                                        only_photos[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if("image_s_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_s_urls_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        image_s_urls[i2] = child.getTextContent();
                                    }
                                }
                                if("image_m_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_m_urls_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        image_m_urls[i2] = child.getTextContent();
                                    }
                                }
                                if("image_b_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_b_urls_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        image_b_urls[i2] = child.getTextContent();
                                    }
                                }
                                if("image_b_names".equals(child.getNodeName()) && lenta_flag !=1){
                                    image_b_names[i2] = child.getTextContent();
                                }
                                if("premium".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        premiums_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        premiums[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if("premium_hidden".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        premiums_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        premiums_hidden[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if("posts".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        posts_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        posts[i2] = child.getTextContent();
                                    }
                                }
                                if("date_vizit".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        date_vizits_lenta[i2_lenta] = child.getTextContent();
                                    }
                                    else {
                                        date_vizits[i2] = child.getTextContent();
                                    }
                                }
                                if("date_vizit_guest".equals(child.getNodeName())){
                                    date_vizit_guest[i2] = child.getTextContent();
                                }
                                child = child.getNextSibling();
                            }//end while
                        }//end не 0
                        //end Массив
                    }//end for
                }//end если массив не пустой
            } else {
                // ответ не 200: сообщение собирается, но не используется
                String responseMessage = connection.getResponseMessage();
                String failureMessage = responseMessage + " . " + "Error Code : " + responseCode;
            }
            // The IOException catch below keeps network failures inside this method; the finally
            // block closes the response stream whether or not parsing finished.
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    /**
     * The background step only fills the shared fields; the result is always null, and
     * onPostExecute reads those fields on the main thread.
     */
    private class DownloadPageTask extends AsyncTask<String, Void,  List<String> > {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Failures are only logged, so onPostExecute still runs and draws whatever the
                // fields hold.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // The check uses the session from this or an earlier response, because XmlSession is
            // not cleared between requests.
            if(XmlSession.equals("")){
                Log.d("session=","="+XmlTitle);
                Toast.makeText(getApplicationContext(), res.getString(R.string.No_session),
                        Toast.LENGTH_SHORT).show();
            }
            else {
                // The server's premium value is saved and applied before users_list, so the banner
                // choice there already uses it.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("premium", XmlPremium);
                editor.apply();
                premium = XmlPremium;
                editor = mSettings.edit();
                editor.putInt("photo_status", XmlPhotoStatus);
                editor.apply();
                // Paging is re-enabled only after the rows are in place, so a scroll event during
                // drawing cannot start a second request.
                users_list();
                loading = true;
            }
        }
    }
    //Конец получить список пользователей



    @Override
    public void onBackPressed() {

        // Back asks for confirmation: Yes finishes this activity, and No only closes the dialog.
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(
                this);
        quitDialog.setTitle(res.getString(R.string.Exit));

        quitDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        quitDialog.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // показать диалог назад не будет
            }
        });

        quitDialog.show();
    }//End back button

    // слушатель координат, снимается после первого получения
    //**** locationFinder.
    public final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            //Локация получена
            Log.d("Широта", "Широта=" + location.getLatitude());
            Log.d("Долгота", "Долгота=" + location.getLongitude());
            // Each fix is kept in the fields and in preferences; it is sent with the next request,
            // not with one already running.
            gpsLat = "" + location.getLatitude();
            gpsLng = "" + location.getLongitude();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("gpsLat", gpsLat);
            editor.putString("gpsLng", gpsLng);
            editor.apply();
            // The permission check has to come before removeUpdates. Without permission the method
            // returns and the listener stays registered.
            if (ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Removing the listener after the first fix turns the registration into a single
            // reading.
            locationManager.removeUpdates(mLocationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    }; //end locationFinder.
    /**
     * Assigned in get_gps, which also registers the listener that uses it, so it is set before any
     * fix can arrive.
     */
    LocationManager locationManager;
    /**
     * Registers the same listener with the GPS and network providers when each is enabled. The
     * minimum time is 1200000000 ms, about 13.9 days, with a 1000 m distance, so in practice only
     * the first fix arrives.
     */
    public void get_gps(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //Запрашиваем основные координаты + максимальное время для ожидания
            if (ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without either permission the method returns here, so the network provider is
                // not tried either.
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1200000000, 1000, mLocationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(UsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1200000000, 1000, mLocationListener);
        }
        Log.d("cord grs", "" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Log.d("cord prov", "" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }//end gps
}//end class UsersActivity
