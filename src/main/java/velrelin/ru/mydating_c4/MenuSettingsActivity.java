package velrelin.ru.mydating_c4;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Меню аккаунта: кнопки экранов профиля, фотографий, интересов, анкеты, настроек и удаления
 * аккаунта.
 */
public class MenuSettingsActivity extends AppCompatActivity {

    Intent intent_site;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_settings);
        setTitle(R.string.menusettings_title);

        res = getResources();

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }
    }

    public void profile(View view) {
        intent_site = new Intent(this, ProfileActivity.class);
        startActivity(intent_site);
    }

    public void photos(View view) {
        intent_site = new Intent(this, PhotoseditActivity.class);
        startActivity(intent_site);
    }

    public void interests(View view) {
        intent_site = new Intent(this, InterestsActivity.class);
        startActivity(intent_site);
    }

    public void infoadd(View view) {
        intent_site = new Intent(this, InfoaddActivity.class);
        startActivity(intent_site);
    }

    public void settings(View view) {
        intent_site = new Intent(this, SettingsActivity.class);
        startActivity(intent_site);
    }

    //удалить аккаунт: письмо в службу поддержки
    public void delete_account(View view) {
        intent_site = new Intent(this, SupportActivity.class);
        intent_site.putExtra("delete", 1);
        startActivity(intent_site);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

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
