/*
 * Shows one profile at a time out of parallel arrays handed over in the starting intent. onCreate
 * copies the arrays, the index num_users and the total count_users, then calls userview, which
 * fills the text and picture views from that index. previous and next move the index within 0 to
 * count_users - 1 and redraw, with no network request. write and gift start the chat and gift
 * screens with the current slot's id, title and picture. All reads go through str and num, so
 * short or missing arrays give blanks rather than errors.
 */
package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Анкета пользователя. Получает массивы списка (UsersActivity) или одну анкету (ChatviewActivity)
 * и показывает запись num_users; кнопки листают соседние анкеты без нового запроса.
 */
public class UserviewActivity extends AppCompatActivity {

    /**
     * Index of the shown profile; count_users is how many indexes next may reach, which the arrays
     * may not all cover.
     */
    int num_users = 0;
    int count_users = 1;

    /**
     * Parallel arrays, one slot per profile; any of them may be null when the starting intent
     * lacks that extra.
     */
    int[] user_user_ids;
    String[] user_image_m_urls;
    String[] user_titles;
    String[] user_city_names;
    String[] user_infos;
    int[] user_premiums;
    String[] user_gifts;
    String[] user_gifts_url;
    int[] user_only_photos;
    String[] user_image_b_names;

    ImageView imageView_userview_image;
    ImageView imageView_userview_gift;
    TextView textView_userview_title;
    TextView textView_userview_city_name;
    TextView textView_userview_info;
    TextView textView_userview_gifts;
    TextView textView_userview_count;

    Intent intent_site;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userview);
        setTitle(R.string.app_name);

        res = getResources();

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        Intent intent = getIntent();
        user_user_ids = intent.getIntArrayExtra("user_user_ids");
        user_image_m_urls = intent.getStringArrayExtra("user_image_m_urls");
        user_titles = intent.getStringArrayExtra("user_titles");
        user_city_names = intent.getStringArrayExtra("user_city_names");
        user_infos = intent.getStringArrayExtra("user_infos");
        user_premiums = intent.getIntArrayExtra("user_premiums");
        user_gifts = intent.getStringArrayExtra("user_gifts");
        user_gifts_url = intent.getStringArrayExtra("user_gifts_url");
        user_only_photos = intent.getIntArrayExtra("user_only_photos");
        user_image_b_names = intent.getStringArrayExtra("user_image_b_names");

        // ChatviewActivity hands over one user in one-slot arrays, without num_users and
        // count_users: the count is then 1.
        num_users = intent.getIntExtra("num_users", 0);
        // Defaults: index 0 and a count of 1, so a bare intent shows slot 0 with both arrows
        // inert.
        count_users = intent.getIntExtra("count_users", 1);

        imageView_userview_image = (ImageView) findViewById(R.id.imageView_userview_image);
        imageView_userview_gift = (ImageView) findViewById(R.id.imageView_userview_gift);
        textView_userview_title = (TextView) findViewById(R.id.textView_userview_title);
        textView_userview_city_name = (TextView) findViewById(R.id.textView_userview_city_name);
        textView_userview_info = (TextView) findViewById(R.id.textView_userview_info);
        textView_userview_gifts = (TextView) findViewById(R.id.textView_userview_gifts);
        textView_userview_count = (TextView) findViewById(R.id.textView_userview_count);

        // Runs after every view is found, since userview writes to all of them.
        userview();
    }

    // the slot's text, "" for a missing array or slot
    private static String str(String[] a, int i) {
        // Example: user_titles of length 1 and num_users 3 gives "", not an exception.
        if (a == null || i < 0 || i >= a.length || a[i] == null) return "";
        return a[i];
    }

    /**
     * The int counterpart of str: 0 for a missing array or an index outside it; write and gift
     * then pass user id 0.
     */
    private static int num(int[] a, int i) {
        if (a == null || i < 0 || i >= a.length) return 0;
        return a[i];
    }

    //вывод анкеты num_users
    public void userview() {
        // Every field is set on each call, so values from the previously shown profile never
        // remain.
        textView_userview_title.setText(str(user_titles, num_users));
        // user_premiums is not shown: the arrays carry no premium_hidden flag, and the list marks
        // premium users only when they have not hidden it.
        textView_userview_city_name.setText(str(user_city_names, num_users));
        textView_userview_info.setText(str(user_infos, num_users));
        textView_userview_gifts.setText(str(user_gifts, num_users));
        // One-based position over the total: index 0 of 5 reads "1 / 5".
        textView_userview_count.setText((num_users + 1) + " / " + count_users);

        String image_m_url = str(user_image_m_urls, num_users);
        // Picasso rejects an empty path, so an empty address sets the placeholder directly; a
        // failed load also ends on the placeholder.
        if (!image_m_url.equals("")) {
            Picasso.with(this)
                    .load(image_m_url)
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_userview_image);
        } else {
            imageView_userview_image.setImageResource(R.mipmap.nophoto2);
        }

        String gift_url = str(user_gifts_url, num_users);
        // The gift view is shown again here because an earlier profile may have hidden it.
        if (!gift_url.equals("")) {
            imageView_userview_gift.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(gift_url)
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_userview_gift);
        } else {
            // GONE rather than INVISIBLE, so the gift picture takes no space when there is none.
            imageView_userview_gift.setVisibility(View.GONE);
        }
    }

    //предыдущая анкета
    public void previous(View view) {
        // At index 0 nothing changes and nothing is redrawn.
        if (num_users > 0) {
            num_users--;
            userview();
        }
    }

    //следующая анкета
    public void next(View view) {
        // Stops at count_users - 1; with count_users 1 the index never moves.
        if (num_users < count_users - 1) {
            num_users++;
            userview();
        }
    }

    //написать
    public void write(View view) {
        // The keys match those ChatviewActivity reads when opened from a profile.
        intent_site = new Intent(this, ChatviewActivity.class);
        intent_site.putExtra("user_user_id", num(user_user_ids, num_users));
        intent_site.putExtra("user_title", str(user_titles, num_users));
        intent_site.putExtra("user_city_name", str(user_city_names, num_users));
        // ChatviewActivity loads this picture unless it is ""; the list hands over the medium one
        intent_site.putExtra("user_image_s_url", str(user_image_m_urls, num_users));
        startActivity(intent_site);
    }

    //подарок
    public void gift(View view) {
        // The gift screen uses its own "user2_" keys for the same id, title and medium picture.
        intent_site = new Intent(this, SendgiftActivity.class);
        intent_site.putExtra("user2_id", num(user_user_ids, num_users));
        intent_site.putExtra("user2_title", str(user_titles, num_users));
        intent_site.putExtra("user2_image_m_url", str(user_image_m_urls, num_users));
        startActivity(intent_site);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    /**
     * Only the first four items return true; the rest start their screen and return the superclass
     * result.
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
}
