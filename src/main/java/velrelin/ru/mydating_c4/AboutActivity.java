package velrelin.ru.mydating_c4;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * О программе: название и версия приложения.
 */
public class AboutActivity extends AppCompatActivity {

    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);

        res = getResources();

        //google analytics
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        ((TextView) findViewById(R.id.textView_about_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.textView_about_version))
                .setText(res.getString(R.string.about_version, res.getInteger(R.integer.version)));
    }
}
