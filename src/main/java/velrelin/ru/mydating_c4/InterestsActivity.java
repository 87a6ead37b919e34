/*
 * Loads the signed-in user's interests from a server, shows them as a tickable list, and lets the
 * user add one by typed name or delete the ticked ones. onCreate and both buttons start
 * DownloadPageTask. Its background step calls downloadOneUrl, which posts the session, language,
 * typed text and delete_ids and parses the XML reply into the parallel num, ids and names arrays
 * and the Xml* fields. onPostExecute then reads those shared fields on the UI thread and either
 * shows the error, opens the main page when no session came back, or redraws the list through
 * list(). When Add is 1, downloadOneUrl instead sends a multipart request to the add endpoint and
 * takes only the message from the raw reply.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InterestsActivity extends AppCompatActivity {
    /**
     * Marks with 1 each slot the latest reply filled. downloadOneUrl replaces this with a fresh
     * zeroed array before each list request, so slots left from an older, longer list stop being
     * shown even though ids and names still hold their old values.
     */
    int num[] = new int[300]; // номера интересов в массиве
    int ids[] = new int[300]; // id интересов в массиве
    String names[] = new String[300]; // названия интересов в массиве
    ProgressDialog pDialog;
    /**
     * Text of the reply's message tag. It is shown as a toast after a successful request when not
     * empty.
     */
    String XmlMessage = "";
    /** Why the last request failed, "" when it was answered; onPostExecute then keeps the list. */
    String XmlError = "";
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    EditText editText_enterests;
    SharedPreferences mSettings;
    /**
     * Chooses the request in downloadOneUrl: 1 sends a multipart post to the add endpoint, and any
     * other value sends the form post to the URL passed to the task.
     */
    int Add = 0;
    /**
     * Grows by one ",id" pair per checked item on each delete, for example ",5,9", and is sent as
     * delete_ids with every later request until a reply redraws the list.
     */
    String delete_ids = "";
    String session;
    /**
     * Taken from the session tag of the reply's first item, and empty makes onPostExecute open the
     * main page. It is not cleared before a request, so a reply without the tag keeps the earlier
     * value.
     */
    String XmlSession = "";
    int XmlSum;
    /**
     * Rebuilt by list() and handed to the adapter as the same object, so the ticks the adapter
     * records are set on these elements.
     */
    ArrayList<Interests> interests = new ArrayList<Interests>();
    InterestsListAdapter InterestsListAdapter;
    ListView listView_interests;
    Intent intent_site;
    String XmlResponse = "";
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interests);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();
        setTitle(res.getString(R.string.Interests));

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            // ******** Google analytics ********
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        // Read once here. If nothing was saved it is the empty string, and that is what every
        // request sends.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        // оперделяем наличие интернет-подключения
        myConnMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is checked only once; add and delete reuse this snapshot rather than asking
        // again.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        editText_enterests = (EditText) findViewById(R.id.editText_interests);
        // запускаем основной метод AsyncTask
        if (networkinfo != null && networkinfo.isConnected()) {
            // With delete_ids still empty, this first request only fetches the current list.
            if (GlobalVars.test == 1) new DownloadPageTask().execute("https://beta.app-service.example/api/user/interests");
            else new DownloadPageTask().execute("https://app-service.example/api/user/interests");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    // клик "Добавить"
    public void add(View v) {
        // запускаем основной метод AsyncTask
        if (networkinfo != null && networkinfo.isConnected()) {
            // The typed text goes out in the name field of this request. When Add is 1,
            // downloadOneUrl ignores this URL and uses the add endpoint.
            if (GlobalVars.test == 1) new DownloadPageTask().execute("https://beta.app-service.example/api/user/interests");
            else new DownloadPageTask().execute("https://app-service.example/api/user/interests");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    // клик "Удалить"
    public void delete(View v) {
        // Delete reuses the same endpoint as loading; it differs only in the non-empty delete_ids
        // field it posts.
        // Before any list has been drawn there is nothing to tick.
        if (InterestsListAdapter != null)
            for (Interests p : InterestsListAdapter.getBox())
                if (p.box) delete_ids += "," + p.id;
        // запускаем основной метод AsyncTask
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1) new DownloadPageTask().execute("https://beta.app-service.example/api/user/interests");
            else new DownloadPageTask().execute("https://app-service.example/api/user/interests");
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one Interests per slot whose num is 1, in slot order, and passes the slot index as the
     * first argument. For example, a reply with meta, A and B fills slots 0 and 1, which become
     * rows 0 and 1. A new adapter is made each time, so every box starts unticked.
     */
    public void list() {
        interests.clear();
        // Only the first ids.length (300) slots are scanned.
        for (int i = 0; i < ids.length; i++) {
            if (num[i] == 1) {
                interests.add(new Interests(i, ids[i], names[i], false));
            }
        }
        InterestsListAdapter = new InterestsListAdapter(InterestsActivity.this, interests);
        listView_interests = (ListView) findViewById(R.id.listView_interests);
        listView_interests.setAdapter(InterestsListAdapter);
    }

    // получаем показатели файла XML по кнопке
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * The task always returns null. onPostExecute reads the shared fields instead of its
         * argument.
         */
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Any failure is logged and kept in XmlError, which onPostExecute shows.
            XmlError = "";
            // Cleared so that a message from an earlier reply is not shown again.
            XmlMessage = "";
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
                XmlError = String.valueOf(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A failed request keeps the list and the typed text as they were. An empty session
            // means a reply without a session tag, which leads to the main page.
            if (!XmlError.equals("")) {
                Toast.makeText(getApplicationContext(), res.getString(R.string.error) + ": " + XmlError, Toast.LENGTH_SHORT).show();
            } else if (XmlSession.equals("")) {
                intent_site = new Intent(InterestsActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else {
                // The input is cleared only on this success path.
                editText_enterests.setText("");
                Log.d("XmlMessage", "=" + XmlMessage);
                if (!XmlMessage.equals(""))
                    Toast.makeText(getApplicationContext(), XmlMessage, Toast.LENGTH_SHORT).show();
                // the new list has no ticks, so the ids sent for the old ones are done
                delete_ids = "";
                // Runs on the UI thread after the background step has finished writing num, ids
                // and names.
                list();
            }
        }
    }

    // обработка XML
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Runs on the background thread. IOExceptions are caught here into XmlError. Others, such
        // as XPath errors or a NumberFormatException from parseInt, propagate to doInBackground,
        // which records them the same way.
        InputStream is = null;
        try {
            String charset = "UTF-8", requestURL = "";
            // This branch does not touch the arrays or XmlSession, so a successful add leads to
            // list() redrawing the previous data.
            if (Add == 1) {
                if (GlobalVars.test == 1) requestURL = "https://beta.app-service.example/api/user/interests/add";
                else requestURL = "https://app-service.example/api/user/interests/add";
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                multipart.addFormField("xml", "1");
                multipart.addFormField("gzip", "1");
                multipart.addFormField("session", session);
                multipart.addFormField("lang", res.getString(R.string.language_key));
                Log.d("editText_enterests", "=" + editText_enterests.getText());
                multipart.addFormField("name", String.valueOf(editText_enterests.getText()));
                List<String> response = multipart.finish();
                XmlResponse = String.valueOf(response);
                Log.d("response", "" + response);
                // The dot does not match line breaks, so a match stays within one line. Each find
                // overwrites XmlMessage, so the last match wins; for example
                // "<message>Added</message>" becomes "Added".
                Pattern pat_photo = Pattern.compile("<message>(.*)</message>");
                Matcher matcher_photo = pat_photo.matcher(XmlResponse);
                while (matcher_photo.find()) {
                    XmlMessage = matcher_photo.group();
                    XmlMessage = XmlMessage.replaceAll("<message>", "");
                    XmlMessage = XmlMessage.replaceAll("</message>", "");
                }
            } else {
                // задаем параметры соединения
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(100000 /* milliseconds */);
                conn.setConnectTimeout(100000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // готовим данные
                num = new int[1000];
                String dataurl = "";
                // Each value is percent-encoded; for example, delete_ids ",5,9" is sent as
                // "%2C5%2C9".
                dataurl += "&xml=1";
                dataurl += "&gzip=1";
                dataurl += "&delete_ids=" + URLEncoder.encode(delete_ids, "UTF-8");
                dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
                dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
                dataurl += "&name=" + URLEncoder.encode(String.valueOf(editText_enterests.getText()), "UTF-8");
                // сессию в лог не пишем
                Log.d("dataurl", dataurl.replaceAll("&session=[^&]*", "&session=***"));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
//Записываем POST-данные в выходной поток
                conn.setDoInput(true);
                // After URLEncoder the body is plain ASCII, so the writer's default charset gives
                // the same bytes as UTF-8.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(dataurl);
                wr.flush();
// выполняем запрос
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    Log.d("xml", "http_ok");
                    // обрабатываем ответ
                    is = conn.getInputStream(); // получаем данные
                    InputSource source = new InputSource(is);
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    String expression = "//item";
                    // Selects every item element in document order. The first is the meta block,
                    // and each later item i is stored in slot i-1.
                    NodeList nodes = (NodeList) xpath.evaluate(expression, source, XPathConstants.NODESET);
                    int j = 0;
                    if (nodes != null && nodes.getLength() > 0) {
                        Log.d("My", "obr");
                        int count = nodes.getLength();
                        for (int i = 0; i < count; i++) {
                            Node node = nodes.item(i);
                            if (i == 0) { // общая информация по тегу meta
                                for (Node data = node.getFirstChild(); data != null; data = data.getNextSibling()) {
                                    // parseInt throws on non-numeric text, which ends parsing and
                                    // leaves any later items unread.
                                    if ("sum".equals(data.getNodeName()))
                                        XmlSum = Integer.parseInt(data.getTextContent());
                                    if ("session".equals(data.getNodeName())) XmlSession = data.getTextContent();
                                    if ("message".equals(data.getNodeName())) XmlMessage = data.getTextContent();
                                }
                            } else {
                                for (Node data = node.getFirstChild(); data != null; data = data.getNextSibling()) {
                                    if ("id".equals(data.getNodeName())) {
                                        // name is stored under the slot of the most recent id, so
                                        // within an item the id tag must come before name;
                                        // otherwise the name lands in the previous slot, or in
                                        // slot 0 for the first item.
                                        j = i - 1;
                                        num[j] = 1;
                                        ids[j] = Integer.parseInt(data.getTextContent());
                                    }
                                    if ("name".equals(data.getNodeName())) {
                                        names[j] = data.getTextContent();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-200 reply leaves the parsed fields as they were; its status is the error.
                    String msg = conn.getResponseMessage() + " . Error Code : " + response;
                    XmlError = msg;
                }
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            XmlError = String.valueOf(e);
        } finally {
            // Closes the reply stream whether parsing finished or threw.
            if (is != null) {
                is.close();
            }
        }
    }
}
