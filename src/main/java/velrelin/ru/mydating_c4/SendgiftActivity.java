/*
 * Shows a catalogue of gifts the user can send to another user, whose id, title and photo URL
 * arrive in the launching Intent. onCreate draws that user's photo and title and, when online,
 * starts DownloadPageTask, which posts the stored session and language key to a gifts endpoint.
 * The background step parses the XML reply. The first item fills the title, sum and session
 * fields, and each later item fills one slot of the parallel arrays ids, names and image_m_urls
 * and marks that slot in num. On the UI thread the task opens MainActivity when no session came
 * back, then list() turns the marked slots into Gift rows, and tapping a row opens
 * Sendgift_sendActivity for that gift.
 */
package velrelin.ru.mydating_c4;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

public class SendgiftActivity extends AppCompatActivity {
    Intent intent_site;                         //**Activity
    ConnectivityManager  myConnMgr;             //**Internet
    NetworkInfo networkinfo;
    SharedPreferences mSettings;                //**Preferences
    Resources res;
    SendgiftListAdapter SendgiftListAdapter;
    ListView listView_sendgifts;
    /**
     * num flags slots that hold a parsed gift with 1. ids, names and image_m_urls are parallel
     * arrays indexed by slot, and slot k holds the item at position k+1 in the reply.
     */
    int[] num=new int[100];
    int[] ids=new int[100];
    String[] names=new String[100];
    String[] image_m_urls=new String[100];
    String XmlSession="";
    ArrayList<Gift> gifts = new ArrayList<Gift> ();
    int user2_id=0;
    String user2_title="";
    String user2_image_m_url="";

    /**
     * XmlTitle and XmlSum are filled from the first item of the reply.
     */
    String XmlTitle;
    int XmlSum;

    String session;                             //**session

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendgift);

        res = getResources();

        mSettings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        // With no stored session the empty string is posted as it is.
        session = mSettings.getString("session", "");

        myConnMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);      //**Internet
        networkinfo = myConnMgr.getActiveNetworkInfo();

        Intent intent = getIntent();
        // user2_id falls back to 0 when the extra is missing, but the two string extras have no
        // default. The launching Intent must supply user2_image_m_url, since equals is called on
        // it below.
        user2_id = intent.getIntExtra("user2_id", 0);
        user2_title = intent.getStringExtra("user2_title");
        user2_image_m_url = intent.getStringExtra("user2_image_m_url");

        ImageView imageView_sendgifts_image_url = (ImageView) findViewById(R.id.imageView_sendgift_image_s);
        // An empty URL keeps the layout's own image; otherwise Picasso shows nophoto2 while
        // loading and on failure.
        if (!user2_image_m_url.equals("")) {
            Picasso.with(this).load(user2_image_m_url)
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_sendgifts_image_url);
        }

        TextView textView_sendgift_title = (TextView)findViewById(R.id.textView_sendgift_title);
        textView_sendgift_title.setText(user2_title);

        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1 ) {
                new DownloadPageTask().execute("https://beta.appserver.example/api/dating/gifts");
            } else {
                new DownloadPageTask().execute("https://appserver.example/api/dating/gifts");
            }
        } else {
            Toast.makeText(getApplicationContext(),res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds gifts on each call by scanning the slots in order and keeping those flagged in num.
     * For a reply with a header item and three gift items, slots 0 to 2 are flagged and three rows
     * appear. The adapter and click listener are recreated rather than notified of changes.
     */
    public void list(){
        gifts.clear();
        for(int i=0;i<ids.length;i++){
            if(num[i]==1) {
                gifts.add(new Gift(ids[i], false, i, names[i], image_m_urls[i]));
            }
        }
        SendgiftListAdapter = new SendgiftListAdapter(this, gifts);

        // настраиваем список
        listView_sendgifts = (ListView) findViewById(R.id.listView_sendgifts);
        listView_sendgifts.setAdapter(SendgiftListAdapter);

        listView_sendgifts.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Log","pos"+position);
                intent_site = new Intent(SendgiftActivity.this, Sendgift_sendActivity.class);
                intent_site.putExtra("user2_id", user2_id);
                // position is used directly as a slot index. It matches the tapped gift because
                // the parser fills flagged slots contiguously from 0 and list() adds them in slot
                // order.
                intent_site.putExtra("gift_id", ids[position]);
                intent_site.putExtra("gift_image_m_url", image_m_urls[position]);
                intent_site.putExtra("user2_title", user2_title);
                intent_site.putExtra("user2_image_m_url", user2_image_m_url);
                intent_site.putExtra("user2_id", user2_id);
                startActivity(intent_site);
            }
        });
    }

    private void downloadOneUrl(final String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        String dataurl = "";
        XPath xpath;
        NodeList nodes;
        String expression;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // num is replaced by a fresh zeroed array on each download, which drops the flags from
            // any earlier reply. ids, names and image_m_urls are not cleared, so unflagged slots
            // keep old values.
            num = new int[1000];



            dataurl = "";

            dataurl += "&xml=1";					//выдать ответ в XML
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            Log.d("dataurl",myurl);

            // write parameters
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches (false);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();


            int response = conn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                Log.d("xml","http_ok");

                inputstream = conn.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);

                xpath = XPathFactory.newInstance().newXPath();
                expression = "//item";
                nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My","obr");
                    int len = nodes.getLength();
                    int number=0;
                    for (int i = 0; i < len; i++) {
                        Node n = nodes.item(i);

                        // Item 0 is a header with title, sum and session; every later item
                        // describes one gift.
                        if (i == 0) {
                        Node c = n.getFirstChild();
                        while (c != null) {
                            if ("title".equals(c.getNodeName())) {
                                XmlTitle = c.getTextContent();
                            }
                            if ("sum".equals(c.getNodeName())) {
                                // A non-numeric sum makes parseInt throw NumberFormatException,
                                // which is not an IOException. It leaves this method, is printed
                                // in doInBackground, and the remaining items stay unparsed.
                                XmlSum = Integer.parseInt(c.getTextContent());
                            }
                            if ("session".equals(c.getNodeName())) {
                                XmlSession = c.getTextContent();
                            }
                            c = c.getNextSibling();
                        }
                        }
                        else {
                            // Item i goes to slot i-1; for example, the third item (i = 2) fills
                            // slot 1.
                            number=i-1;
                            num[number] = 1;
                            Log.d("Log", "i="+i);
                            Node c = n.getFirstChild();
                            while (c != null) {
                                if ("id".equals(c.getNodeName())) {
                                    // The same NumberFormatException path applies to a non-numeric
                                    // gift id and stops parsing at that item.
                                    ids[number] = Integer.parseInt(c.getTextContent());
                                }
                                if ("name".equals(c.getNodeName())) {
                                    names[number] = c.getTextContent();
                                }
                                if ("image_m_url".equals(c.getNodeName())) {
                                    image_m_urls[number] = c.getTextContent();
                                }

                                c = c.getNextSibling();
                            }
                        }

                    }
                }

            } else {String Err = conn.getResponseMessage()+" . "
                    +"Error Code : "
                    + response;
            }
            conn.disconnect();
        } catch (IOException e) {
            // I/O failures are only printed; no flag is set, and onPostExecute still runs on
            // whatever was parsed.
            e.printStackTrace();

        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Every exception, including XML parse errors, is printed and swallowed. The null result
         * is ignored because the data passes through the activity fields.
         */
        protected ArrayList <String> doInBackground(String... url) {
            try {
                downloadOneUrl(url[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<String> result) {
            // An empty XmlSession opens MainActivity with mainpage set to 1. It is empty either
            // because the header had no session element or because no reply was parsed. This
            // activity is not finished, and list() still runs afterwards.
            if(XmlSession.equals("")){
                intent_site = new Intent(SendgiftActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // list() builds views, so it runs here on the UI thread rather than inside
            // downloadOneUrl.
            list();
        }
    }
}
