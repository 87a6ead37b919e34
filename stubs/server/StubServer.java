/*
 * StubServer: a stand-in for the dating app's backend, for local runs and tests. It is not the
 * real service; it plays it on this machine so that the app can be run and tested end to end.
 *
 * One plain JDK 17 file, run as a single-file source program:
 *     java stubs/server/StubServer.java [keystore path] [port]
 * (defaults: target/tls/server.p12, store password "changeit" or -Dstub.storepass, port 443).
 * It serves HTTPS on 127.0.0.1 for every host name the app uses (the hosts file beside it maps
 * them to 127.0.0.1) and dispatches on the path alone (shared/API.md lists the paths).
 *
 * All state lives in one in-memory store, seeded from data.txt beside this file (or
 * -Dstub.data=...): accounts with sessions, profiles and questionnaires, photos (uploads are kept
 * and served back under /photos/, placeholders under /images/), interests, settings,
 * conversations and posts with read marks, gifts, profile visits, favorites and ignore lists,
 * premium days, raised position, feed places, notices, deleted accounts. Every reply is computed
 * from that store. Replies: HTTP 200, text/xml, <response><item>header</item><item>row</item>...;
 * multipart saves get plain lines (<error>ok</error> ...), which the app reads by regex.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    // ---------------------------------------------------------------- configuration

    /** Host name used in the image URLs handed out; every host name reaches this server. */
    static final String IMAGE_HOST = "photo-service.example";
    static final long DAY = 86_400_000L, MINUTE = 60_000L;
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    static Path dir;                 // folder of this file: data.txt and images/
    static String imageBase;         // https://photo-service.example[:port]
    static int pageSize = 6;
    static String defaultCity = "", promoVip = "";

    // ---------------------------------------------------------------- the store

    static final String[] QUESTIONNAIRE = {"greeting", "about", "about_you", "job", "bodytype_name",
            "bodytype_id", "children_name", "children_id", "weight_type", "weight", "growth_type",
            "growth", "facebook", "twitter", "Education_name", "Education_id", "Residence_name",
            "Residence_id", "MeetingPurpose_ids", "LanguageKnowledge_ids", "LanguageKnowledge_other"};
    static final Set<String> QUESTIONNAIRE_NUMBERS = Set.of("bodytype_id", "children_id",
            "weight_type", "weight", "growth_type", "growth", "Education_id", "Residence_id");
    static final String[] SETTINGS = {"send_email_post", "send_email_like", "send_email_gift",
            "send_gcm_post", "send_gcm_like", "send_gcm_gift", "send_gcm_message_view",
            "age_hidden", "only_photo", "premium_hidden", "vizit_hidden"};

    static final class Account {
        int id;
        String email = "", password = "", name = "", city = "", fbId = "", vkId = "", gcmToken = "";
        int sex, country = 1;   // country_id of sign-up and the profile save; seeded accounts: 1 (Россия)
        LocalDate birthday;
        long created, lastVisit, premiumUntil, upAt, lentaAt;
        int ups;
        Double lat, lng;
        boolean deleted;
        final Map<String, String> q = new HashMap<>();
        final Map<String, Integer> settings = new HashMap<>();
        final List<Interest> interests = new ArrayList<>();
        final List<Integer> favorites = new ArrayList<>(), ignore = new ArrayList<>();

        Account() {
            for (String k : QUESTIONNAIRE) q.put(k, QUESTIONNAIRE_NUMBERS.contains(k) ? "0" : "");
            for (String k : SETTINGS) settings.put(k, k.startsWith("send_") ? 1 : 0);
        }
        boolean premium() { return premiumUntil > now(); }
        int set(String k) { return settings.getOrDefault(k, 0); }
    }
    record Interest(int id, String name) {}
    record Gift(int id, String name, String picture) {}
    static final class Photo {
        int id, owner; long time; String file; byte[] data; String ext;
    }
    record Contact(int id, int a, int b) {
        int other(int me) { return a == me ? b : a; }
    }
    static final class Post {
        int id, contact, from, to, gift; String text; long time; boolean read;
    }
    record Visit(int visitor, int visited, long time) {}
    record Notice(int id, int user, int from, String title, String content, long time) {}

    static final Object LOCK = new Object();
    static final Map<Integer, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Integer> sessions = new HashMap<>();
    static final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    static final Map<Integer, Photo> photos = new LinkedHashMap<>();
    static final List<Contact> contacts = new ArrayList<>();
    static final List<Post> posts = new ArrayList<>();
    static final List<Visit> visits = new ArrayList<>();
    static final List<Notice> notices = new ArrayList<>();
    static int nextAccount = 100, nextPhoto = 1, nextContact = 1, nextPost = 1, nextNotice = 1,
            nextInterest = 1;
    static final SecureRandom RANDOM = new SecureRandom();

    static long now() { return System.currentTimeMillis(); }

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/tls/server.p12";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        dir = findDir();
        imageBase = "https://" + IMAGE_HOST + (port == 443 ? "" : ":" + port);
        loadData(Paths.get(System.getProperty("stub.data", dir.resolve("data.txt").toString())));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("StubServer: https://127.0.0.1:" + port + "/ (keystore " + keystore
                + ", " + accounts.size() + " accounts, " + gifts.size() + " gifts, page size "
                + pageSize + ")");
    }

    /** The folder of this source file (single-file launch), else stubs/server, else ".". */
    static Path findDir() {
        String d = System.getProperty("stub.dir");
        if (d != null) return Paths.get(d);
        try {
            Path src = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (src.toString().endsWith(".java")) return src.toAbsolutePath().getParent();
        } catch (Exception ignored) { }
        return Files.isDirectory(Paths.get("stubs/server")) ? Paths.get("stubs/server") : Paths.get(".");
    }

    // ---------------------------------------------------------------- data file

    static void loadData(Path file) throws Exception {
        List<Map<String, String>> records = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("[", t.substring(1, t.length() - 1));
                records.add(r);
            } else if (t.contains("=") && !records.isEmpty()) {
                int eq = t.indexOf('=');
                records.get(records.size() - 1).put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
        }
        long now = now();
        for (Map<String, String> r : records) {
            switch (r.get("[")) {
                case "settings" -> {
                    pageSize = Integer.parseInt(r.getOrDefault("page_size", "6"));
                    defaultCity = r.getOrDefault("default_city", "");
                    promoVip = r.getOrDefault("promo_vip", "");
                }
                case "gift" -> {
                    Gift g = new Gift(Integer.parseInt(r.get("id")), r.get("name"), r.get("picture"));
                    gifts.put(g.id(), g);
                }
                case "account" -> {
                    Account a = new Account();
                    a.id = Integer.parseInt(r.get("id"));
                    a.email = r.getOrDefault("email", "");
                    a.password = r.getOrDefault("password", "");
                    a.name = r.getOrDefault("name", "");
                    a.sex = num(r.get("sex"));
                    a.birthday = LocalDate.parse(r.get("birthday"));
                    a.city = r.getOrDefault("city", "");
                    if (r.containsKey("lat")) a.lat = Double.parseDouble(r.get("lat"));
                    if (r.containsKey("lng")) a.lng = Double.parseDouble(r.get("lng"));
                    a.created = now - num(r.get("registered_days_ago")) * DAY - a.id;
                    a.lastVisit = now - num(r.get("visit_minutes_ago")) * MINUTE;
                    if (num(r.get("premium_days")) > 0) a.premiumUntil = now + num(r.get("premium_days")) * DAY;
                    if (num(r.get("lenta")) == 1) a.lentaAt = now - a.id * MINUTE;
                    a.favorites.addAll(ids(r.get("favorites")));
                    a.ignore.addAll(ids(r.get("ignore")));
                    for (String n : list(r.get("interests"))) a.interests.add(new Interest(nextInterest++, n));
                    for (String k : QUESTIONNAIRE) if (r.containsKey(k)) a.q.put(k, normQ(k, r.get(k)));
                    for (String k : SETTINGS) if (r.containsKey(k)) a.settings.put(k, num(r.get(k)) == 1 ? 1 : 0);
                    String photo = r.getOrDefault("photo", "");
                    if (!photo.isEmpty()) {
                        Photo p = new Photo();
                        p.id = nextPhoto++; p.owner = a.id; p.file = photo; p.ext = "png"; p.time = a.created;
                        photos.put(p.id, p);
                    }
                    if (r.containsKey("session")) sessions.put(r.get("session"), a.id);
                    accounts.put(a.id, a);
                    List<Integer> guests = ids(r.get("guests"));
                    for (int i = 0; i < guests.size(); i++)
                        visits.add(new Visit(guests.get(i), a.id, now - (i + 1) * 30 * MINUTE));
                }
                default -> throw new IllegalArgumentException("unknown section " + r.get("["));
            }
        }
        for (Account a : accounts.values()) nextAccount = Math.max(nextAccount, a.id + 1);
    }

    static int num(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
    static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }
    static List<Integer> ids(String s) {
        return list(s).stream().map(StubServer::num).filter(i -> i > 0).collect(Collectors.toList());
    }
    /** Questionnaire value as stored: numbers "0" when unset, code lists as "code code ". */
    static String normQ(String k, String v) {
        v = v == null ? "" : v.trim();
        if (k.endsWith("_ids")) {
            StringBuilder sb = new StringBuilder();
            for (String c : v.split("\\s+")) if (!c.isEmpty()) sb.append(c).append(' ');
            return sb.toString();
        }
        if (QUESTIONNAIRE_NUMBERS.contains(k)) return v.isEmpty() ? "0" : v;
        return v;
    }

    // ---------------------------------------------------------------- HTTP

    record Upload(String filename, byte[] data) {}

    /** One request: its parameters, uploaded files, and the account its session names. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        String session = "";
        Account acc;   // the session's account, deleted or not
        Account me;    // the session's account if not deleted
        String s(String k) { return p.getOrDefault(k, "").trim(); }
        int i(String k) { return num(p.get(k)); }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/") || path.startsWith("/photos/")) {
                serveImage(ex, path);
                return;
            }
            Req r = new Req();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) parseForm(query, r.p);
            String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (type.toLowerCase().startsWith("multipart/") && b.find()) parseMultipart(body, b.group(1), r);
            else parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            String reply;
            synchronized (LOCK) {
                r.session = r.s("session");
                Integer id = r.session.isEmpty() ? null : sessions.get(r.session);
                r.acc = id == null ? null : accounts.get(id);
                r.me = r.acc != null && !r.acc.deleted ? r.acc : null;
                if (r.me != null) r.me.lastVisit = now();
                reply = dispatch(path, r);
            }
            int status = reply == null ? 404 : 200;
            if (reply == null) reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><item><message>"
                    + "unknown path</message></item></response>";
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
            send(ex, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    static void parseForm(String s, Map<String, String> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;   // the app's bodies start with "&"
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) { p.put(k, v); }
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\""), file = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int head = indexOf(body, blank, start);
            if (head >= 0 && head < end) {
                String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, head + 4, end);
                Matcher n = name.matcher(headers), f = file.matcher(headers);
                if (n.find()) {
                    // A common client writes one more CRLF before the closing boundary: drop it
                    // from text values here, and from pictures in addPhoto.
                    if (f.find()) r.files.put(n.group(1), new Upload(f.group(1), content));
                    else r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8).replaceAll("[\r\n]+$", ""));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void serveImage(HttpExchange ex, String path) throws Exception {
        byte[] data = null;
        String ext = "png";
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/images/") && name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".")) {
            Path f = dir.resolve("images").resolve(name);
            if (Files.isRegularFile(f)) data = Files.readAllBytes(f);
            ext = name.substring(name.lastIndexOf('.') + 1);
        } else if (path.startsWith("/photos/")) {
            synchronized (LOCK) {
                Photo p = photos.get(num(name.replaceAll("\\..*", "")));
                if (p != null) {
                    ext = p.ext;
                    data = p.data != null ? p.data : Files.readAllBytes(dir.resolve("images").resolve(p.file));
                }
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = switch (ext) { case "jpg", "jpeg" -> "image/jpeg"; case "gif" -> "image/gif";
            case "webp" -> "image/webp"; default -> "image/png"; };
        System.out.println(ex.getRequestMethod() + " " + path + " -> 200");
        send(ex, 200, type, data);
    }

    // ---------------------------------------------------------------- replies

    /** XML reply: a header item and row items, each a list of name, value pairs in order. */
    static final class Xml {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>");
        Xml item(Object... kv) { return item(Arrays.asList(kv)); }
        Xml item(List<Object> kv) {
            sb.append("<item>");
            for (int i = 0; i + 1 < kv.size(); i += 2)
                sb.append('<').append(kv.get(i)).append('>').append(esc(kv.get(i + 1)))
                        .append("</").append(kv.get(i)).append('>');
            sb.append("</item>");
            return this;
        }
        public String toString() { return sb + "</response>"; }
    }

    /** Numeric header elements: a blank header gives them 0, the others "". */
    static final Set<String> NUMERIC = Set.of("sum", "end", "photo_status", "premium", "sum_lenta",
            "gcm_token_flag", "delete", "users_sum", "status_name", "fb_login", "vk_login", "sex_id");

    /** The header of a request whose session is unknown: every element, empty session. */
    static String blank(String... names) {
        List<Object> kv = new ArrayList<>();
        for (String n : names) {
            kv.add(n);
            kv.add(NUMERIC.contains(n) || QUESTIONNAIRE_NUMBERS.contains(n) || n.endsWith("_id")
                    || Arrays.asList(SETTINGS).contains(n) ? "0" : "");
        }
        return new Xml().item(kv).toString();
    }

    /** Reply of a multipart save: one element per line, read by regular expressions. */
    static String lines(String... kv) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n");
        for (int i = 0; i + 1 < kv.length; i += 2)
            sb.append('<').append(kv[i]).append('>').append(esc(kv[i + 1]).replace("\n", " "))
                    .append("</").append(kv[i]).append(">\n");
        return sb.append("</response>\n").toString();
    }

    static String esc(Object o) {
        String s = o == null ? "" : o.toString();
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> { if (c >= 0x20 || c == '\n' || c == '\t' || c == '\r') sb.append(c); }
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- dispatch

    static String dispatch(String path, Req r) throws Exception {
        return switch (path) {
            case "/api/get/user_data" -> userData(r);
            case "/api/get/user_data/fb_login" -> socialLogin(r, "fb");
            case "/api/get/user_data/vk_login" -> socialLogin(r, "vk");
            case "/api/dating/signup" -> signup(r);
            case "/api/dating/login" -> login(r);
            case "/api/dating/restore" -> restore(r);
            case "/api/dating/edit" -> r.s("addphoto").equals("1") ? addPhoto(r) : editProfile(r);
            case "/api/user/photos/add" -> addPhoto(r);
            case "/my/settings/profile" -> saveQuestionnaire(r);
            case "/api/dating/users" -> users(r);
            case "/api/dating/contacts" -> contactList(r);
            case "/api/dating/contact/posts" -> postList(r);
            case "/api/dating/contacts/send" -> sendPost(r);
            case "/api/dating/gifts" -> giftList(r);
            case "/api/user/interests" -> interestList(r);
            case "/api/user/interests/add" -> interestAdd(r);
            case "/api/user/photos" -> photoList(r);
            case "/api/dating/settings" -> settings(r);
            case "/api/support/send" -> support(r);
            case "/api/dating/up" -> up(r);
            case "/api/dating/vip" -> vip(r);
            case "/api/dating/lenta" -> lenta(r);
            case "/api/dating/notices" -> noticeList(r);
            default -> null;
        };
    }

    // ---------------------------------------------------------------- accounts

    static String newSession(Account a) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        sessions.put(sb.toString(), a.id);
        return sb.toString();
    }

    static Account byEmail(String email) {
        for (Account a : accounts.values())
            if (!a.deleted && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /** Why an e-mail can't be used by account self (null: fine). */
    static String emailFault(String email, Account self) {
        if (email.isEmpty()) return "Укажите e-mail";
        if (!EMAIL.matcher(email).matches()) return "Неверный e-mail";
        Account other = byEmail(email);
        if (other != null && other != self) return "Этот e-mail уже зарегистрирован";
        return null;
    }

    /** Parses d.m.yyyy (as the app sends it); null when it isn't a real date. */
    static LocalDate parseDate(String s) {
        Matcher m = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})").matcher(s.trim());
        if (!m.matches()) return null;
        try {
            return LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        } catch (Exception e) { return null; }
    }

    static String birthdayFault(String s) {
        if (s.trim().isEmpty()) return "Укажите дату рождения";
        LocalDate d = parseDate(s);
        if (d == null) return "Укажите дату рождения";
        int age = Period.between(d, LocalDate.now()).getYears();
        if (d.isAfter(LocalDate.now()) || age > 100) return "Неверная дата рождения";
        if (age < 18) return "Регистрация только с 18 лет";
        return null;
    }

    static String nameFault(String name) {
        if (name.isEmpty()) return "Укажите имя";
        if (name.length() > 40) return "Имя длиннее 40 символов";
        return null;
    }

    static final int MIN_PASSWORD = 6;

    /** The user's record as /api/get/user_data sends it, after status, message, session. */
    static List<Object> userRecord(Account a) {
        List<Object> kv = new ArrayList<>(List.of("name", a.name, "email", a.email,
                "birthday", a.birthday == null ? "" : a.birthday.toString(), "city_name", a.city, "sex_id", a.sex));
        for (String k : QUESTIONNAIRE) { kv.add(k); kv.add(a.q.get(k)); }
        return kv;
    }

    static final String[] USER_DATA_HEAD = {"status", "message", "session", "fb_login", "vk_login",
            "name", "email", "birthday", "city_name", "sex_id"};

    static String userDataReply(Account a, String session, int fb, int vk, String message) {
        List<Object> kv = new ArrayList<>(List.of("status", a == null ? "error" : "ok", "message", message,
                "session", session, "fb_login", fb, "vk_login", vk));
        if (a != null) kv.addAll(userRecord(a));
        else {
            for (int i = 5; i < USER_DATA_HEAD.length; i++) { kv.add(USER_DATA_HEAD[i]); kv.add(USER_DATA_HEAD[i].equals("sex_id") ? "0" : ""); }
            for (String k : QUESTIONNAIRE) { kv.add(k); kv.add(QUESTIONNAIRE_NUMBERS.contains(k) ? "0" : ""); }
        }
        return new Xml().item(kv).toString();
    }

    static String userData(Req r) {
        if (r.me == null) return userDataReply(null, "", 0, 0,
                r.acc != null ? "Анкета удалена" : r.session.isEmpty() ? "" : "Сессия не найдена");
        return userDataReply(r.me, r.session, 0, 0, "");
    }

    /** fb_login / vk_login: a user signed up with that social id gets a session, else flag 1. */
    static String socialLogin(Req r, String kind) {
        String id = r.s(kind + "_user_id"), token = r.s(kind + "_access_token");
        if (id.isEmpty() || token.isEmpty()) return userDataReply(null, "", 0, 0, "Нет данных входа");
        for (Account a : accounts.values())
            if (!a.deleted && id.equals(kind.equals("fb") ? a.fbId : a.vkId))
                return userDataReply(a, newSession(a), 0, 0, "");
        return userDataReply(null, "", kind.equals("fb") ? 1 : 0, kind.equals("vk") ? 1 : 0, "");
    }

    static String signup(Req r) {
        String fbId = r.s("fb_user_id"), vkId = r.s("vk_user_id");
        boolean social = !fbId.isEmpty() || !vkId.isEmpty();
        String name = r.s("name"), email = r.s("email"), password = r.p.getOrDefault("password", "");
        Map<String, String> faults = new LinkedHashMap<>();
        Optional.ofNullable(nameFault(name)).ifPresent(m -> faults.put("name", m));
        Optional.ofNullable(emailFault(email, null)).ifPresent(m -> faults.put("email", m));
        if (!social && password.length() < MIN_PASSWORD)
            faults.put("password", password.isEmpty() ? "Укажите пароль" : "Пароль не короче " + MIN_PASSWORD + " символов");
        if (r.i("sex_id") != 1 && r.i("sex_id") != 2) faults.put("sex_id", "Укажите пол");
        Optional.ofNullable(birthdayFault(r.s("date_birthday"))).ifPresent(m -> faults.put("date_birthday", m));
        if (!r.s("ps").equals("1")) faults.put("ps", "Примите условия использования");
        String error = "";
        if (!fbId.isEmpty() && r.s("fb_access_token").isEmpty() || !vkId.isEmpty() && r.s("vk_access_token").isEmpty())
            error = "Нет доступа к аккаунту соцсети";
        for (Account a : accounts.values())
            if (!a.deleted && (!fbId.isEmpty() && fbId.equals(a.fbId) || !vkId.isEmpty() && vkId.equals(a.vkId)))
                error = "Этот аккаунт соцсети уже зарегистрирован";
        if (!faults.isEmpty() || !error.isEmpty()) {
            String errora = faults.entrySet().stream().map(e -> e.getKey() + "#" + e.getValue())
                    .collect(Collectors.joining("\n"));
            return new Xml().item("session", "", "error", error.isEmpty() ? "Проверьте поля формы" : error,
                    "errora", errora).toString();
        }
        Account a = new Account();
        a.id = nextAccount++;
        a.name = name; a.email = email; a.password = social ? "" : password; a.fbId = fbId; a.vkId = vkId;
        a.sex = r.i("sex_id"); a.birthday = parseDate(r.s("date_birthday")); a.city = defaultCity;
        a.country = r.i("country_id");
        a.created = a.lastVisit = now();
        accounts.put(a.id, a);
        System.out.println("signup: account " + a.id + " " + email);
        return new Xml().item("session", newSession(a), "error", "", "errora", "").toString();
    }

    static String login(Req r) {
        String email = r.s("email"), password = r.p.getOrDefault("password", "");
        String error;
        if (email.isEmpty() || password.isEmpty()) error = "Укажите e-mail и пароль";
        else {
            Account a = byEmail(email);
            if (a != null && !a.password.isEmpty() && a.password.equals(password))
                return new Xml().item("session", newSession(a), "error", "").toString();
            boolean deleted = a == null && accounts.values().stream()
                    .anyMatch(x -> x.deleted && x.email.equalsIgnoreCase(email) && x.password.equals(password));
            error = deleted ? "Анкета удалена" : "Неверный e-mail или пароль";
        }
        return new Xml().item("session", "", "error", error).toString();
    }

    static String restore(Req r) {
        String email = r.s("email");
        if (email.isEmpty()) return new Xml().item("action", "error", "message", "Укажите e-mail").toString();
        Account a = byEmail(email);
        if (a == null) return new Xml().item("action", "error", "message", "Этот e-mail не зарегистрирован").toString();
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append(chars.charAt(RANDOM.nextInt(chars.length())));
        a.password = pw.toString();
        // Nothing is mailed in this stub: the new password is only printed to the console,
        // although the reply tells the app it was sent to the account's e-mail.
        System.out.println("restore: new password for " + a.email + ": " + a.password);
        return new Xml().item("action", "restore", "message", "Новый пароль отправлен на " + a.email).toString();
    }

    /** /api/dating/edit without addphoto (ProfileActivity): name, email, password, sex, birthday, country. */
    static String editProfile(Req r) {
        if (r.me == null) return lines("error", "Сессия не найдена");
        Account a = r.me;
        String password = r.p.getOrDefault("password", "");
        List<String> faults = new ArrayList<>();
        Optional.ofNullable(nameFault(r.s("name"))).ifPresent(faults::add);
        Optional.ofNullable(emailFault(r.s("email"), a)).ifPresent(faults::add);
        if (!password.isEmpty() && password.length() < MIN_PASSWORD) faults.add("Пароль не короче " + MIN_PASSWORD + " символов");
        if (r.i("sex_id") != 1 && r.i("sex_id") != 2) faults.add("Укажите пол");
        Optional.ofNullable(birthdayFault(r.s("date_birthday"))).ifPresent(faults::add);
        if (!faults.isEmpty()) return lines("error", String.join("; ", faults));
        a.name = r.s("name"); a.email = r.s("email"); a.sex = r.i("sex_id");
        a.birthday = parseDate(r.s("date_birthday")); a.country = r.i("country_id");
        if (!password.isEmpty()) a.password = password;
        return lines("error", "ok");
    }

    /** /my/settings/profile (InfoaddActivity): the questionnaire. */
    static String saveQuestionnaire(Req r) {
        if (r.me == null) return lines("error", "Сессия не найдена");
        for (String k : List.of("weight", "growth"))
            if (!r.s(k).isEmpty() && !r.s(k).matches("\\d{1,3}"))
                return lines("error", (k.equals("weight") ? "Вес" : "Рост") + " — целое число");
        for (String k : QUESTIONNAIRE)
            if (r.p.containsKey(k)) {
                String v = normQ(k, r.p.get(k));
                if (QUESTIONNAIRE_NUMBERS.contains(k) && !v.matches("\\d+")) v = "0";
                r.me.q.put(k, v);
            }
        return lines("error", "ok");
    }

    // ---------------------------------------------------------------- photos

    static List<Photo> photosOf(Account a) {
        List<Photo> l = new ArrayList<>();
        for (Photo p : photos.values()) if (p.owner == a.id) l.add(p);
        return l;
    }
    static boolean hasPhoto(Account a) { return !photosOf(a).isEmpty(); }
    static String photoUrl(Photo p) {
        return p.data != null ? imageBase + "/photos/" + p.id + "." + p.ext : imageBase + "/images/" + p.file;
    }
    /** The main (first) photo's URL, or the default picture for a user without photos. */
    static String mainPhoto(Account a) {
        List<Photo> l = photosOf(a);
        return l.isEmpty() ? imageBase + "/images/nophoto.png" : photoUrl(l.get(0));
    }

    static String imageType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) return "jpg";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') return "webp";
        return null;
    }

    /** Multipart upload with file_param_1 (PhotosaddActivity, PhotoseditActivity). */
    static String addPhoto(Req r) {
        if (r.me == null) return lines("error", "Сессия не найдена");
        Upload u = r.files.get("file_param_1");
        if (u == null || u.data().length == 0) return lines("error", "Выберите фото");
        if (u.data().length > 10 << 20) return lines("error", "Файл больше 10 МБ");
        String ext = imageType(u.data());
        if (ext == null) return lines("error", "Файл не является изображением");
        byte[] data = u.data();
        int len = data.length;   // PNG and JPEG never end in CR/LF: strip what the client appended
        while (!ext.equals("gif") && !ext.equals("webp") && len > 0 && (data[len - 1] == '\n' || data[len - 1] == '\r')) len--;
        Photo p = new Photo();
        p.id = nextPhoto++; p.owner = r.me.id; p.data = Arrays.copyOf(data, len); p.ext = ext; p.time = now();
        photos.put(p.id, p);
        String url = photoUrl(p);
        return lines("error", "ok", "image_s_url", url, "image_m_url", url, "image_b_url", url);
    }

    static String photoList(Req r) {
        if (r.me == null) return blank("sum", "session", "message");
        int removed = 0;
        for (int id : ids(r.s("delete_ids"))) {
            Photo p = photos.get(id);
            if (p != null && p.owner == r.me.id) { photos.remove(id); removed++; }
        }
        List<Photo> l = photosOf(r.me);
        Xml x = new Xml().item("sum", l.size(), "session", r.session, "message", removed > 0 ? "Удалено фото: " + removed : "");
        for (int i = 0; i < l.size(); i++)
            x.item("id", l.get(i).id, "image_m_url", photoUrl(l.get(i)), "status_name", i == 0 ? "Главное фото" : "Фото");
        return x.toString();
    }

    // ---------------------------------------------------------------- users

    static int age(Account a) { return a.birthday == null ? 0 : Period.between(a.birthday, LocalDate.now()).getYears(); }

    static String years(int n) {
        int d = n % 10, h = n % 100;
        return n + (d == 1 && h != 11 ? " год" : d >= 2 && d <= 4 && (h < 12 || h > 14) ? " года" : " лет");
    }
    static String when(long t) { return t <= 0 ? "" : WHEN.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())); }
    static String day(long t) { return DATE.format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())); }

    static String info(Account a) {
        List<String> l = new ArrayList<>();
        if (a.set("age_hidden") == 0 && a.birthday != null) l.add(years(age(a)) + (a.city.isEmpty() ? "" : ", " + a.city));
        else if (!a.city.isEmpty()) l.add(a.city);
        if (!a.q.get("about").isEmpty()) l.add("О себе: " + a.q.get("about"));
        if (!a.q.get("about_you").isEmpty()) l.add("Ищу: " + a.q.get("about_you"));
        if (!a.q.get("job").isEmpty()) l.add("Работа: " + a.q.get("job"));
        if (!a.q.get("growth").equals("0")) l.add("Рост: " + a.q.get("growth"));
        if (!a.q.get("weight").equals("0")) l.add("Вес: " + a.q.get("weight"));
        if (!a.interests.isEmpty()) l.add("Интересы: " + a.interests.stream().map(Interest::name).collect(Collectors.joining(", ")));
        return String.join("\n", l);
    }

    static List<Post> giftsTo(Account a) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts) if (p.to == a.id && p.gift > 0 && alive(p.from)) l.add(p);
        l.sort(Comparator.comparingLong((Post p) -> p.time).thenComparingInt(p -> p.id).reversed());
        return l;
    }
    static String giftUrl(int id) { Gift g = gifts.get(id); return g == null ? "" : imageBase + "/images/" + g.picture(); }

    static boolean alive(int id) { Account a = accounts.get(id); return a != null && !a.deleted; }

    static int unread(int from, int to) {
        int n = 0;
        for (Post p : posts) if (p.to == to && !p.read && (from == 0 ? alive(p.from) : p.from == from)) n++;
        return n;
    }

    /** One users row: lenta_flag first (UsersActivity picks the slot there), then the fields. */
    static List<Object> userRow(Account a, Account me, long guestTime) {
        boolean showAge = a.set("age_hidden") == 0;
        List<Post> g = giftsTo(a);
        String url = mainPhoto(a);
        return new ArrayList<>(List.of(
                "lenta_flag", 0, "id", a.id,
                "title", a.name + (showAge ? ", " + age(a) : ""), "name", a.name, "city_name", a.city,
                "content", a.q.get("about"), "age", showAge ? String.valueOf(age(a)) : "", "info", info(a),
                "greeting", a.q.get("greeting"), "greetinglenta", a.lentaAt > 0 ? a.q.get("greeting") : "",
                "gifts", g.size(), "gifts_url", g.isEmpty() ? "" : giftUrl(g.get(0).gift),
                "only_photo", a.set("only_photo"),
                "image_s_url", url, "image_m_url", url, "image_b_url", url,
                "image_b_names", photosOf(a).stream().map(StubServer::photoUrl).collect(Collectors.joining(",")),
                "premium", a.premium() ? 1 : 0, "premium_hidden", a.set("premium_hidden"),
                "posts", unread(a.id, me.id), "date_vizit", a.set("vizit_hidden") == 1 ? "" : when(a.lastVisit),
                "date_vizit_guest", when(guestTime)));
    }

    static boolean matches(Account a, Account me, Req r) {
        int sex = r.i("sex_id"), age1 = r.i("age1"), age2 = r.i("age2"), dist = r.i("distance"), country = r.i("country_id");
        if (sex > 0 && a.sex != sex) return false;
        if (country > 0 && a.country != country) return false;
        if (r.i("photo") == 1 && !hasPhoto(a)) return false;
        if (age1 > 0 && age(a) < age1 || age2 > 0 && age(a) > age2) return false;
        if (dist > 0 && me.lat != null && me.lng != null)
            return a.lat != null && a.lng != null && km(me.lat, me.lng, a.lat, a.lng) <= dist;
        return true;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static String usersTitle(String mode, int total) {
        String t = switch (mode) {
            case "favorite" -> "Избранное";
            case "ignore" -> "Игнор-лист";
            case "guests" -> "Гости";
            case "lenta" -> "Фотолента";
            case "date_vizit" -> "Были недавно";
            default -> "Новые анкеты";
        };
        return t + ": " + total;
    }

    static final String[] USERS_HEAD = {"title", "promo_vip", "title_click", "next", "posts_new", "sum",
            "end", "photo_status", "premium", "sum_lenta", "gcm_token_flag", "delete", "session"};

    static String users(Req r) {
        if (r.acc != null && r.acc.deleted && r.s("get_users").isEmpty() && r.s("user_id").isEmpty()) {
            // A deleted account's next list: delete = 5 makes the app drop the session.
            List<Object> kv = new ArrayList<>();
            for (String n : USERS_HEAD) { kv.add(n); kv.add(n.equals("session") ? r.session
                    : n.equals("delete") ? "5" : n.equals("end") ? "1" : NUMERIC.contains(n) ? "0" : ""); }
            return new Xml().item(kv).toString();
        }
        if (r.me == null) {
            if (!r.s("user_id").isEmpty()) return blank("action", "message", "posts_new", "session");
            return r.s("get_users").equals("1") ? blank("title", "users_sum", "session") : blank(USERS_HEAD);
        }
        Account me = r.me;
        if (!r.s("lat").isEmpty() && !r.s("lng").isEmpty()) {
            try { me.lat = Double.parseDouble(r.s("lat")); me.lng = Double.parseDouble(r.s("lng")); } catch (NumberFormatException ignored) { }
        }
        if (!r.s("gcm_token").isEmpty()) me.gcmToken = r.s("gcm_token");
        if (r.i("user_id") > 0) return userview(r, me);

        String mode = r.s("favorite").equals("1") ? "favorite" : r.s("ignore").equals("1") ? "ignore"
                : r.s("guests").equals("1") ? "guests" : r.s("lenta").equals("1") ? "lenta"
                : r.s("sort").equals("date_vizit") ? "date_vizit" : "date_add";
        List<Account> list = new ArrayList<>();
        Map<Integer, Long> guestTimes = new HashMap<>();
        switch (mode) {
            case "favorite" -> me.favorites.stream().filter(StubServer::alive).map(accounts::get).forEach(list::add);
            case "ignore" -> me.ignore.stream().filter(StubServer::alive).map(accounts::get).forEach(list::add);
            case "guests" -> {
                List<Visit> v = new ArrayList<>(visits);
                v.sort(Comparator.comparingLong(Visit::time).reversed());
                for (Visit x : v)
                    if (x.visited() == me.id && alive(x.visitor()) && guestTimes.putIfAbsent(x.visitor(), x.time()) == null)
                        list.add(accounts.get(x.visitor()));
            }
            case "lenta" -> accounts.values().stream().filter(a -> !a.deleted && a.lentaAt > 0)
                    .sorted(Comparator.comparingLong((Account a) -> a.lentaAt).reversed()).forEach(list::add);
            default -> {
                for (Account a : accounts.values())
                    if (!a.deleted && a != me && !me.ignore.contains(a.id) && matches(a, me, r)) list.add(a);
                list.sort(mode.equals("date_add")
                        ? Comparator.comparingLong((Account a) -> a.created).reversed()
                        : Comparator.comparingLong((Account a) -> a.upAt).reversed()
                                .thenComparing(Comparator.comparingLong((Account a) -> a.lastVisit).reversed()));
            }
        }
        if (r.s("get_users").equals("1"))
            return new Xml().item("title", "Найдено анкет: " + list.size(), "users_sum", list.size(), "session", r.session).toString();

        int page = Math.max(1, r.i("p")), from = Math.min((page - 1) * pageSize, list.size());
        List<Account> rows = list.subList(from, Math.min(from + pageSize, list.size()));
        boolean end = from + pageSize >= list.size();
        long inFeed = accounts.values().stream().filter(a -> !a.deleted && a.lentaAt > 0).count();
        String promo = promoVip + (me.premium() ? " Ваш VIP-статус действует до " + day(me.premiumUntil) + "." : "");
        Xml x = new Xml().item("title", usersTitle(mode, list.size()), "promo_vip", promo, "title_click", "",
                "next", end ? 0 : page + 1, "posts_new", unread(0, me.id), "sum", rows.size(), "end", end ? 1 : 0,
                "photo_status", hasPhoto(me) ? 1 : 0, "premium", me.premium() ? 1 : 0, "sum_lenta", inFeed,
                "gcm_token_flag", me.gcmToken.isEmpty() ? 0 : 1, "delete", 0, "session", r.session);
        for (Account a : rows) x.item(userRow(a, me, guestTimes.getOrDefault(a.id, 0L)));
        return x.toString();
    }

    /** One user's profile (ChatviewActivity.userview); records the visit. */
    static String userview(Req r, Account me) {
        int id = r.i("user_id");
        if (!alive(id)) return new Xml().item("action", "", "message", "",
                "posts_new", unread(0, me.id), "session", r.session).toString();
        Account u = accounts.get(id);
        if (u != me && me.set("vizit_hidden") == 0) {
            visits.add(new Visit(me.id, u.id, now()));
            notify(u, me, "Ваш профиль посмотрел(а) " + me.name, when(now()));
        }
        return new Xml().item("action", "userview", "message", "", "posts_new", unread(0, me.id), "session", r.session)
                .item(userRow(u, me, 0)).toString();
    }

    // ---------------------------------------------------------------- chats

    static Contact contactOf(int a, int b) {
        for (Contact c : contacts) if (c.a() == a && c.b() == b || c.a() == b && c.b() == a) return c;
        return null;
    }
    static List<Post> postsOf(Contact c) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts) if (p.contact == c.id()) l.add(p);
        return l;
    }
    static String postText(Post p) {
        if (p.gift == 0) return p.text;
        Gift g = gifts.get(p.gift);
        return "Подарок: " + (g == null ? "" : g.name()) + (p.text.isEmpty() ? "" : ". " + p.text);
    }

    static String contactList(Req r) {
        if (r.me == null) return blank("title", "next", "posts_new", "sum", "session");
        Account me = r.me;
        List<Contact> mine = new ArrayList<>();
        for (Contact c : contacts) if ((c.a() == me.id || c.b() == me.id) && alive(c.other(me.id))) mine.add(c);
        Map<Integer, Post> last = new HashMap<>();
        for (Contact c : mine) { List<Post> l = postsOf(c); last.put(c.id(), l.get(l.size() - 1)); }
        mine.sort(Comparator.comparingLong((Contact c) -> last.get(c.id()).time).reversed()
                .thenComparing(Comparator.comparingInt(Contact::id).reversed()));
        Xml x = new Xml().item("title", "Мои чаты: " + mine.size(), "next", 0, "posts_new", unread(0, me.id),
                "sum", mine.size(), "session", r.session);
        for (Contact c : mine) {
            Account o = accounts.get(c.other(me.id));
            String url = mainPhoto(o);
            x.item("id", c.id(), "user_id", o.id, "title", o.name, "name", o.name, "city_name", o.city,
                    "content", postText(last.get(c.id())), "age", o.set("age_hidden") == 1 ? "" : String.valueOf(age(o)),
                    "image_s_url", url, "image_m_url", url, "premium", o.premium() ? 1 : 0,
                    "premium_hidden", o.set("premium_hidden"), "date_vizit", o.set("vizit_hidden") == 1 ? "" : when(o.lastVisit),
                    "posts", unread(o.id, me.id));
        }
        return x.toString();
    }

    static final String[] POSTS_HEAD = {"status", "status_name", "message", "sum", "action", "posts", "posts_new", "session"};

    /** A conversation's posts (ChatviewActivity, polled); marks the other side's posts read. */
    static String postList(Req r) {
        if (r.me == null) return blank(POSTS_HEAD);
        Account me = r.me;
        Contact c = null;
        if (r.i("contact_id") > 0) {
            for (Contact k : contacts) if (k.id() == r.i("contact_id") && (k.a() == me.id || k.b() == me.id)) c = k;
        } else {
            int other = r.i("user_id") > 0 ? r.i("user_id") : r.i("user2_id");
            c = contactOf(me.id, other);
        }
        List<Post> l = c == null ? List.of() : postsOf(c);
        int readByOther = 0;
        for (Post p : l) {
            if (p.to == me.id) p.read = true;
            else if (p.read) readByOther++;
        }
        Xml x = new Xml().item("status", c == null ? "" : "ok", "status_name", readByOther, "message", "",
                "sum", l.size(), "action", "", "posts", l.isEmpty() ? "" : String.valueOf(l.size()),
                "posts_new", unread(0, me.id), "session", r.session);
        for (Post p : l) {
            Account from = accounts.get(p.from);
            x.item("id", p.id, "user_name", from == null ? "" : from.name, "content", p.text,
                    "status_name", p.from == me.id ? (p.read ? "Прочитано" : "Не прочитано") : "",
                    "gift_id", p.gift > 0 ? String.valueOf(p.gift) : "", "gift_url", p.gift > 0 ? giftUrl(p.gift) : "");
        }
        return x.toString();
    }

    /** A message or a gift (with gift_id) to user2_id; opens the conversation when needed. */
    static String sendPost(Req r) {
        if (r.me == null) return blank("message", "action", "posts_new", "session");
        Account me = r.me;
        int to = r.i("user2_id") > 0 ? r.i("user2_id") : r.i("user_id");
        String text = r.s("content");
        int gift = r.i("gift_id");
        String fault = null;
        Account u = accounts.get(to);
        if (!alive(to) || to == me.id) fault = "Пользователь не найден";
        else if (gift > 0 && !gifts.containsKey(gift)) fault = "Подарок не найден";
        else if (gift <= 0 && text.isEmpty()) fault = "Введите текст сообщения";
        else if (text.length() > 2000) fault = "Сообщение длиннее 2000 символов";
        else if (u.ignore.contains(me.id)) fault = "Пользователь ограничил круг общения";
        else if (u.set("only_photo") == 1 && !hasPhoto(me)) fault = "Пользователь принимает сообщения только от анкет с фото";
        if (fault != null) return new Xml().item("message", fault, "action", "", "posts_new", unread(0, me.id),
                "session", r.session).toString();
        Contact c = contactOf(me.id, to);
        if (c == null) { c = new Contact(nextContact++, me.id, to); contacts.add(c); }
        Post p = new Post();
        p.id = nextPost++; p.contact = c.id(); p.from = me.id; p.to = to; p.gift = Math.max(gift, 0);
        p.text = text; p.time = now();
        posts.add(p);
        if (p.gift > 0) notify(u, me, "Подарок от " + me.name, postText(p));
        else notify(u, me, "Новое сообщение от " + me.name, text);
        return new Xml().item("message", p.gift > 0 ? "Подарок отправлен" : "Сообщение отправлено", "action", "",
                "posts_new", unread(0, me.id), "session", r.session).toString();
    }

    static void notify(Account to, Account from, String title, String content) {
        // In this stub, notices are only kept in the store for /api/dating/notices. No e-mail or
        // push is sent, whatever the send_email_* and send_gcm_* settings or the stored gcmToken
        // hold.
        notices.add(new Notice(nextNotice++, to.id, from.id, title, content, now()));
    }

    static String noticeList(Req r) {
        if (r.me == null) return blank("title", "sum", "session");
        List<Notice> l = new ArrayList<>();
        for (Notice n : notices) if (n.user() == r.me.id && alive(n.from())) l.add(n);
        l.sort(Comparator.comparingLong(Notice::time).reversed().thenComparing(Comparator.comparingInt(Notice::id).reversed()));
        Xml x = new Xml().item("title", "Уведомления: " + l.size(), "sum", l.size(), "session", r.session);
        for (Notice n : l)
            x.item("id", n.id(), "user_id", n.from(), "title", n.title(), "content", n.content(),
                    "image_s_url", mainPhoto(accounts.get(n.from())));
        return x.toString();
    }

    static String giftList(Req r) {
        if (r.me == null) return blank("title", "sum", "session");
        Xml x = new Xml().item("title", "Подарки", "sum", gifts.size(), "session", r.session);
        for (Gift g : gifts.values()) x.item("id", g.id(), "name", g.name(), "image_m_url", giftUrl(g.id()));
        return x.toString();
    }

    // ---------------------------------------------------------------- own account

    static String interestReply(Req r, String message) {
        Xml x = new Xml().item("sum", r.me.interests.size(), "session", r.session, "message", message);
        for (Interest i : r.me.interests) x.item("id", i.id(), "name", i.name());
        return x.toString();
    }

    /** Adds name (when not empty) to the user's interests; null when added, else why not. */
    static String addInterest(Account me, String name) {
        if (name.length() > 50) return "Интерес длиннее 50 символов";
        for (Interest i : me.interests) if (i.name().equalsIgnoreCase(name)) return "Такой интерес уже есть";
        me.interests.add(new Interest(nextInterest++, name));
        return null;
    }

    static String interestList(Req r) {
        if (r.me == null) return blank("sum", "session", "message");
        Set<Integer> drop = new HashSet<>(ids(r.s("delete_ids")));
        int before = r.me.interests.size();
        r.me.interests.removeIf(i -> drop.contains(i.id()));
        int removed = before - r.me.interests.size();
        String message = removed > 0 ? "Удалено интересов: " + removed : "";
        if (!r.s("name").isEmpty()) {
            String fault = addInterest(r.me, r.s("name"));
            message = fault != null ? fault : "Интерес добавлен";
        }
        return interestReply(r, message);
    }

    /** Multipart /api/user/interests/add: lines read by regex (<message>, <error>). */
    static String interestAdd(Req r) {
        String fault = r.me == null ? "Сессия не найдена" : r.s("name").isEmpty() ? "Введите интерес"
                : addInterest(r.me, r.s("name"));
        return fault != null ? lines("error", fault, "message", fault) : lines("error", "ok", "message", "Интерес добавлен");
    }

    static String settings(Req r) {
        if (r.me == null) {
            List<String> h = new ArrayList<>(List.of("session"));
            h.addAll(Arrays.asList(SETTINGS));
            return blank(h.toArray(new String[0]));
        }
        if (r.s("save").equals("1"))
            for (String k : SETTINGS) if (r.p.containsKey(k)) r.me.settings.put(k, r.s(k).equals("1") ? 1 : 0);
        List<Object> kv = new ArrayList<>(List.of("session", r.session));
        for (String k : SETTINGS) { kv.add(k); kv.add(r.me.set(k)); }
        return new Xml().item(kv).toString();
    }

    /** The header of the replies that only say something: message, session. */
    static String say(Req r, String message) {
        return r.me == null ? blank("message", "session") : new Xml().item("message", message, "session", r.session).toString();
    }

    static String support(Req r) {
        if (r.me == null) return say(r, "");
        if (r.s("delete").equals("1")) {
            r.me.deleted = true;
            r.me.lentaAt = 0;
            System.out.println("support: account " + r.me.id + " deleted (" + r.s("content") + ")");
            return say(r, "Ваша анкета удалена");
        }
        if (r.s("content").isEmpty()) return say(r, "Введите сообщение");
        // In this stub, the support message and rating only go to the console. The reply still
        // says the message was sent to the support service.
        System.out.println("support: from " + r.me.id + " rating " + r.s("rating") + ": " + r.s("content"));
        return say(r, "Сообщение отправлено в службу поддержки");
    }

    /** Raise in the date_vizit order, after a paid purchase of sum raises. */
    static String up(Req r) {
        if (r.me == null) return say(r, "");
        if (r.i("sum") <= 0 || r.s("ukey").isEmpty()) return say(r, "Покупка не подтверждена");
        r.me.upAt = now();
        r.me.ups += r.i("sum");
        return say(r, "Анкета поднята на первое место (куплено поднятий: " + r.me.ups + ")");
    }

    /** Premium for sum days, after a paid purchase. */
    static String vip(Req r) {
        if (r.me == null) return say(r, "");
        if (r.i("sum") <= 0 || r.s("ukey").isEmpty()) return say(r, "Покупка не подтверждена");
        r.me.premiumUntil = Math.max(now(), r.me.premiumUntil) + r.i("sum") * DAY;
        return say(r, "VIP-статус действует до " + day(r.me.premiumUntil));
    }

    /** A place in the photo feed, after a paid purchase. */
    static String lenta(Req r) {
        if (r.me == null) return say(r, "");
        if (r.s("ukey").isEmpty()) return say(r, "Покупка не подтверждена");
        r.me.lentaAt = now();
        return say(r, "Ваше фото добавлено в фотоленту");
    }
}
