package velrelin.ru.mydating_c4;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting for the app's requests, a network that fails, and accounts made through the stub server. */
final class TestSupport {
    private static final AtomicInteger counter = new AtomicInteger();

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks work on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs that step while no connection can be made (every HTTPS request goes to a closed port). */
    static <T> T withoutNetwork(Callable<T> step) throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        try {
            return step.call();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
    }

    static void storeSession(String session) {
        prefs().edit().putString("session", session).commit();
    }

    static String uniqueEmail(String name) {
        return name + System.nanoTime() + "-" + counter.incrementAndGet() + "@example.com";
    }

    /** Posts a form to the server as the app does; pairs are name, value, name, value... */
    static String post(String url, String... pairs) throws Exception {
        StringBuilder data = new StringBuilder("&xml=1&gzip=1");
        for (int i = 0; i < pairs.length; i += 2)
            data.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        }
    }

    /** The text of the first element of that name in a reply, "" when there is none. */
    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Signs up a new account through the server's own sign-up and returns its session. */
    static String signUp(String name, int sexId) throws Exception {
        return signUp(name, uniqueEmail("user"), sexId);
    }

    static String signUp(String name, String email, int sexId) throws Exception {
        String reply = post("https://signup-service.example/api/dating/signup", "name", name, "email", email,
                "password", "secret123", "sex_id", String.valueOf(sexId), "date_birthday", "5.7.1990", "ps", "1", "country_id", "1");
        String session = element(reply, "session");
        if (session.isEmpty())
            throw new AssertionError("sign-up refused: " + reply);
        return session;
    }
}
