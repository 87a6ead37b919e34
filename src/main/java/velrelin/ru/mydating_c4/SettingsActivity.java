/*
 * Shows eleven account setting checkboxes, loads their current values from a remote settings
 * endpoint when the screen opens, and sends them back when the user saves. Loading and saving both
 * use one POST request run by an AsyncTask. downloadOneUrl builds the form body from the session
 * token and the language key, and adds every checkbox as 0 or 1 when the save flag is set. It then
 * reads the first item element of the XML reply into string fields. onPostExecute, on the UI
 * thread, turns those fields back into checkbox states, or shows an error toast if the shared
 * error flag was raised.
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
import android.widget.CheckBox;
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

/**
 * One instance holds the view references, the session token read once in onCreate, and the state
 * shared between the background request and the UI thread.
 */
public class SettingsActivity extends AppCompatActivity {

    String XmlResponse = "";
    /**
     * Set from the session element of a reply; if it is still empty after a request, onPostExecute
     * opens MainActivity. It is only ever overwritten, never cleared, so a value from an earlier
     * reply survives a later reply that lacks the element.
     */
    String XmlSession = "";
    /**
     * 0 means a plain read request; 1 adds save=1 and every checkbox value to the body. edit()
     * sets it and nothing here sets it back, so every request after the first tap also saves.
     */
    int save =0;
    /**
     * Set to 0 at the start of each background run and to 1 by any caught failure; onPostExecute
     * reads it on the UI thread after the run ends.
     */
    int error =0;
    Resources res;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    SharedPreferences mSettings;
    /**
     * Read from the preferences key "session"; it is empty when none was stored and is then sent
     * as an empty parameter.
     */
    String session;
    Intent intent_site;
    /**
     * Bound once in onCreate; downloadOneUrl reads their states on the background thread and
     * onPostExecute writes them on the UI thread.
     */
    CheckBox checkBox_settins_email_post,checkBox_settins_email_like,checkBox_settins_email_gift
            ,checkBox_settins_gcm_post,checkBox_settins_gcm_like,checkBox_settins_gcm_gift,checkBox_settins_gcm_message_view
            ,checkBox_settins_age_hidden,checkBox_settins_only_photo,checkBox_settins_premium_hidden,checkBox_settins_vizit_hidden;

    /**
     * Raw text of the matching child elements of the first reply item. Only the exact text "1"
     * checks a box; "", "0" or any other text clears it. Like XmlSession, each field keeps its
     * last value when a reply omits that element.
     */
    String Xml_send_email_post = "";
    String Xml_send_email_like = "";
    String Xml_send_email_gift = "";
    String Xml_send_gcm_post = "";
    String Xml_send_gcm_like = "";
    String Xml_send_gcm_gift = "";
    String Xml_send_gcm_message_view = "";
    String Xml_age_hidden = "";
    String Xml_only_photo = "";
    String Xml_premium_hidden = "";
    String Xml_vizit_hidden = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        res = this.getResources();
        setTitle(res.getString(R.string.Settings));
        // Analytics runs only when this integer resource is exactly 1, and the cast requires the
        // application class to be AnalyticsApplication.
        if(res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session","");
        myConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the check below treats the same as being offline.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        checkBox_settins_email_post = (CheckBox)findViewById(R.id.checkBox_settins_email_post);
        checkBox_settins_email_like= (CheckBox)findViewById(R.id.checkBox_settins_email_like);
        checkBox_settins_email_gift= (CheckBox)findViewById(R.id.checkBox_settins_email_gift);

        checkBox_settins_gcm_post = (CheckBox)findViewById(R.id.checkBox_settins_gcm_post);
        checkBox_settins_gcm_like= (CheckBox)findViewById(R.id.checkBox_settins_gcm_like);
        checkBox_settins_gcm_gift= (CheckBox)findViewById(R.id.checkBox_settins_gcm_gift);
        checkBox_settins_gcm_message_view= (CheckBox)findViewById(R.id.checkBox_settins_gcm_message_view);

        checkBox_settins_age_hidden = (CheckBox)findViewById(R.id.checkBox_settins_age_hidden);
        checkBox_settins_only_photo= (CheckBox)findViewById(R.id.checkBox_settins_only_photo);
        checkBox_settins_premium_hidden= (CheckBox)findViewById(R.id.checkBox_settins_premium_hidden);
        checkBox_settins_vizit_hidden= (CheckBox)findViewById(R.id.checkBox_settins_vizit_hidden);

        // The network state is read here and again in edit(), at the moment of the tap.
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test equal to 1 selects the beta host; any other value uses the
            // production host.
            if (GlobalVars.test == 1) {
                // save is still 0 at this point, so this first request only reads the stored
                // settings.
                new DownloadPageTask().execute("https://beta.dating-site.example/api/dating/settings");
            } else {
                new DownloadPageTask().execute("https://dating-site.example/api/dating/settings");
            }
        } else {
            // When offline nothing is fetched, and the boxes keep the states set by the layout.
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items matched up to action_filter return true at once. The later ones start their
        // activity and then fall through to the superclass call at the end, whose result is
        // returned.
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
            // UsersActivity is opened with different extras: a sort key here, and favorite, ignore
            // or guests set to 1 below.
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
            // Starts a new instance of this same activity on top of the current one, which repeats
            // the initial load.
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

    /**
     * The View parameter lets this method serve as a layout onClick handler; it sends the current
     * box states with save=1.
     */
    public void edit(View view) throws IOException {
        // This must be set before execute so that the background thread sees it when it builds the
        // body.
        save = 1;
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1) {new DownloadPageTask().execute("https://beta.dating-site.example/api/dating/settings");}
            else {new DownloadPageTask().execute("https://dating-site.example/api/dating/settings");}
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }
    }



    /**
     * Runs downloadOneUrl off the UI thread and then applies the parsed values on it. Each request
     * creates a new instance because an AsyncTask can execute only once.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Reset here so that a failure from an earlier request does not hide the result of
            // this one.
            error = 0;
            try {
                // Every exception from the request or from XML parsing is printed and sets error,
                // so onPostExecute shows it and leaves the screen as it is.
                downloadOneUrl(urls[0]);

            } catch (Exception e) {
                e.printStackTrace();
                error = 1;
            }
            // Results travel through the activity fields, not the return value, so onPostExecute
            // ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A failed request keeps the user on this screen with the boxes as they were set.
            if (error == 1) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }

            // XmlSession stays empty when the reply had no session element or when the status
            // was not HTTP_OK. Either sends the user to MainActivity. The checkboxes below are
            // still updated from whatever values are held.
            if (XmlSession.equals("")) {
                // The redirect does not finish this activity, so it stays in the back stack and
                // the checkbox updates below still run.
                intent_site = new Intent(SettingsActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // Example: a reply whose send_email_post text is "1" checks the box, while "0" or an
            // element never received (field still "") unchecks it.
            if (Xml_send_email_post.equals("1")) {checkBox_settins_email_post.setChecked(true);} else {
                checkBox_settins_email_post.setChecked(false);}

            if (Xml_send_email_like.equals("1")) {checkBox_settins_email_like.setChecked(true);} else {
                checkBox_settins_email_like.setChecked(false);}

            if (Xml_send_email_gift.equals("1")) {checkBox_settins_email_gift.setChecked(true);} else {
                checkBox_settins_email_gift.setChecked(false);}


            if (Xml_send_gcm_post.equals("1")) {checkBox_settins_gcm_post.setChecked(true);} else {
                checkBox_settins_gcm_post.setChecked(false);}

            if (Xml_send_gcm_like.equals("1")) {checkBox_settins_gcm_like.setChecked(true);} else {
                checkBox_settins_gcm_like.setChecked(false);}

            if (Xml_send_gcm_gift.equals("1")) {checkBox_settins_gcm_gift.setChecked(true);} else {
                checkBox_settins_gcm_gift.setChecked(false);}

            if (Xml_send_gcm_message_view.equals("1")) {checkBox_settins_gcm_message_view.setChecked(true);} else {
                checkBox_settins_gcm_message_view.setChecked(false);}


            if (Xml_age_hidden.equals("1")) {checkBox_settins_age_hidden.setChecked(true);} else {
                checkBox_settins_age_hidden.setChecked(false);}

            if (Xml_only_photo.equals("1")) {checkBox_settins_only_photo.setChecked(true);} else {
                checkBox_settins_only_photo.setChecked(false);}

            if (Xml_premium_hidden.equals("1")) {checkBox_settins_premium_hidden.setChecked(true);} else {
                checkBox_settins_premium_hidden.setChecked(false);}

            if (Xml_vizit_hidden.equals("1")) {checkBox_settins_vizit_hidden.setChecked(true);} else {
                checkBox_settins_vizit_hidden.setChecked(false);}
        }
    }


    /**
     * Builds the form body, posts it to myurl and stores the first item's child values in the Xml_
     * fields. An IOException inside is caught here and sets error, so callers only see exceptions
     * from parsing or from closing the stream.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Declared outside the try so that the finally block can close it whichever path the
        // request takes.
        InputStream inputstream = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection connect = (HttpURLConnection)url.openConnection();
            // Both limits are in milliseconds, so the connect and each read may wait up to 100
            // seconds.
            connect.setReadTimeout(100000);
            connect.setConnectTimeout(100000);
            connect.setRequestMethod("POST");
            connect.setDoOutput(true);
            // Every checkbox is turned into 0 or 1 here, even for a read-only request where the
            // values are not sent.
            int send_email_post = 0;
            if (checkBox_settins_email_post.isChecked()) {send_email_post = 1;}

            int send_email_like = 0;
            if (checkBox_settins_email_like.isChecked()) {send_email_like = 1;}

            int send_email_gift = 0;
            if (checkBox_settins_email_gift.isChecked()) {send_email_gift = 1;}

            int send_gcm_post = 0;
            if (checkBox_settins_gcm_post.isChecked()) {send_gcm_post = 1;}

            int send_gcm_like = 0;
            if (checkBox_settins_gcm_like.isChecked()) {send_gcm_like = 1;}

            int send_gcm_gift = 0;
            if (checkBox_settins_gcm_gift.isChecked()) {send_gcm_gift = 1;}

            int send_gcm_message_view = 0;
            if (checkBox_settins_gcm_message_view.isChecked()) {send_gcm_message_view = 1;}

            int age_hidden = 0;
            if (checkBox_settins_age_hidden.isChecked()) {age_hidden = 1;}

            int only_photo = 0;
            if (checkBox_settins_only_photo.isChecked()) {only_photo = 1;}

            int premium_hidden = 0;
            if (checkBox_settins_premium_hidden.isChecked()) {premium_hidden = 1;}

            int vizit_hidden = 0;
            if (checkBox_settins_vizit_hidden.isChecked()) {vizit_hidden = 1;}

            // Every parameter, the first included, is appended with a leading ampersand. For a
            // read with session abc and language key en, the body is
            // "&xml=1&gzip=1&session=abc&lang=en".
            String dataurl = "";
            dataurl += "&xml=1";// запрос url address в xml
            dataurl += "&gzip=1";// включить gzip в ответе
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            // With save set, eleven more pairs follow in the order below, for example
            // "&save=1&send_email_post=1&send_email_like=0".
            if (save == 1) {
                dataurl += "&save=1";
                dataurl += "&send_email_post=" + URLEncoder.encode(String.valueOf(send_email_post), "UTF-8");
                dataurl += "&send_email_like=" + URLEncoder.encode(String.valueOf(send_email_like), "UTF-8");
                dataurl += "&send_email_gift=" + URLEncoder.encode(String.valueOf(send_email_gift), "UTF-8");
                dataurl += "&send_gcm_post=" + URLEncoder.encode(String.valueOf(send_gcm_post), "UTF-8");
                dataurl += "&send_gcm_like=" + URLEncoder.encode(String.valueOf(send_gcm_like), "UTF-8");
                dataurl += "&send_gcm_gift=" + URLEncoder.encode(String.valueOf(send_gcm_gift), "UTF-8");
                dataurl += "&send_gcm_message_view=" + URLEncoder.encode(String.valueOf(send_gcm_message_view), "UTF-8");
                dataurl += "&age_hidden=" + URLEncoder.encode(String.valueOf(age_hidden), "UTF-8");
                dataurl += "&only_photo=" + URLEncoder.encode(String.valueOf(only_photo), "UTF-8");
                dataurl += "&premium_hidden=" + URLEncoder.encode(String.valueOf(premium_hidden), "UTF-8");
                dataurl += "&vizit_hidden=" + URLEncoder.encode(String.valueOf(vizit_hidden), "UTF-8");
            }
            // the session token is masked in the log
            Log.d("dataurl", dataurl.replaceAll("session=[^&]*", "session=***"));

            // Headers must be set before getOutputStream, because opening the output stream
            // connects, and HttpURLConnection rejects header changes after connecting.
            connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connect.setRequestProperty("charset", "utf-8");
            connect.setUseCaches(false);
            connect.setDoInput(true);

            // Flushing pushes the body out; the request then completes when getResponseCode reads
            // the status line.
            OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
            wr.write(dataurl);
            wr.flush();			

            // Blocks until the server answers or the read timeout set above expires, which throws
            // an IOException caught below.
            int response = connect.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                Log.d("xml", "http_ok");
                // The raw stream goes straight to XPath, which parses the whole document from it
                // in one evaluate call.
                inputstream = connect.getInputStream();
                InputSource inp_source = new InputSource(inputstream);
                XPath xpath = XPathFactory.newInstance().newXPath();

                String sel = "//item";	// Выборка

				
				
				// Selects every item element at any depth, in document order.
				Object result = xpath.evaluate(sel, inp_source, XPathConstants.NODESET);
				NodeList nodeliste = (NodeList) result;
				if (nodeliste != null && nodeliste.getLength() > 0)
				{
					Log.d("My","obr");
					int numItems = nodeliste.getLength(); 
					 for (int i = 0; i < numItems; i++)
					 {
						Node Item = nodeliste.item(i);
						// Only the first item is read; the loop visits later items but stores
						// nothing from them.
						if (i == 0) {
						    // Walks direct children only and matches them by element name. Text
						    // nodes between elements are named "#text" and match nothing, and if
						    // an element repeats, the later one wins.
						    for (Node ItemChild = Item.getFirstChild(); ItemChild != null; ItemChild = ItemChild
								    .getNextSibling()) {
                                if ("session".equals(ItemChild.getNodeName())) {
                                    XmlSession = ItemChild.getTextContent();}
                                if ("send_email_post".equals(ItemChild.getNodeName())) {
                                    Xml_send_email_post = ItemChild.getTextContent();}

                                if ("send_email_like".equals(ItemChild.getNodeName())) {
                                    Xml_send_email_like = ItemChild.getTextContent();}

                                if ("send_email_gift".equals(ItemChild.getNodeName())) {
                                    Xml_send_email_gift = ItemChild.getTextContent();}

                                if ("send_gcm_post".equals(ItemChild.getNodeName())) {
                                    Xml_send_gcm_post = ItemChild.getTextContent();}

                                if ("send_gcm_like".equals(ItemChild.getNodeName())) {
                                    Xml_send_gcm_like = ItemChild.getTextContent();}

                                if ("send_gcm_gift".equals(ItemChild.getNodeName())) {
                                    Xml_send_gcm_gift = ItemChild.getTextContent();
                                    Log.d("Xml_send_gcm_gift", "="+Xml_send_gcm_gift);
                                }

                                if ("send_gcm_message_view".equals(ItemChild.getNodeName())) {
                                    Xml_send_gcm_message_view = ItemChild.getTextContent();
                                    Log.d("Xml_send_gcm_message_view", "="+Xml_send_gcm_message_view);
                                }

                                if ("age_hidden".equals(ItemChild.getNodeName())) {
                                    Xml_age_hidden = ItemChild.getTextContent();}

                                if ("only_photo".equals(ItemChild.getNodeName())) {
                                    Xml_only_photo = ItemChild.getTextContent();}

                                if ("premium_hidden".equals(ItemChild.getNodeName())) {
                                    Xml_premium_hidden = ItemChild.getTextContent();}

                                if ("vizit_hidden".equals(ItemChild.getNodeName())) {
                                    Xml_vizit_hidden = ItemChild.getTextContent();}
                            }
						 }
		    
						

					 } // конец просмотра
				}
            }
            else {
                // A status other than OK leaves every field as it was and does not set error, so
                // onPostExecute takes its normal path with the old values.
                String statusline = connect.getResponseMessage()+" . Error Code : "+response;
            }
            connect.disconnect();

        } catch (IOException e) {e.printStackTrace(); error = 1;}
        finally {
            if (inputstream != null) {inputstream.close();}
        }

    }


}
