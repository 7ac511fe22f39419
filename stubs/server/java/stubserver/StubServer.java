// Stand-in for the servers the app calls: the JSON API under https://<name>.example/api/v*/android/,
// the web pages and files the app loads, and the radio stream (reached through -Dhttp.proxyHost; nothing is ever
// fetched onward). Answers are computed from stubs/server/data and from what clients send, kept in memory.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    /** System property holding the running server's stop action, shared by every class loader of the JVM. */
    private static final String KEY = "stubserver.stop";
    private static final String SITE = "https://news.example", H = "[\\w.-]+\\.example", A = H + "/api/v\\d+/android/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer running;

    private final Runnable stopper;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    /** Analytics hits received ("audience {their parameters}"), for tests to read. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    private JsonObject settings, data;
    private ExecutorService pool;
    private String lang = "en";

    interface Route { Object answer(Req r) throws Exception; }

    record Req(String[] g, Map<String, String> p, Headers h, JsonObject user) {
        String p(String key) { return p.getOrDefault(key, "").trim(); }
    }

    record Page(int code, String type, byte[] body) { }

    static class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private StubServer(Runnable other) { stopper = other != null ? other : this::shutdown; }

    /** Starts the server once per JVM; later calls (from any class loader) get the running one. */
    public static StubServer start() {
        synchronized (System.getProperties()) {
            Object other = System.getProperties().get(KEY);
            if (running != null && running.stopper == other) return running;
            if (other instanceof Runnable) return running = new StubServer((Runnable) other);
            StubServer s = new StubServer(null);
            try {
                s.open();
            } catch (Exception e) {
                s.shutdown();
                throw new IllegalStateException("stub server: " + e.getMessage(), e);
            }
            System.getProperties().put(KEY, s.stopper);
            return running = s;
        }
    }

    public void stop() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) == stopper) System.getProperties().remove(KEY);
            stopper.run();
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("stub server: https 127.0.0.1:" + s.servers.get(0).getAddress().getPort() + ", http 127.0.0.1:"
                + s.servers.get(1).getAddress().getPort() + ", proxy 127.0.0.1:" + s.servers.get(2).getAddress().getPort());
        new CountDownLatch(1).await();
    }

    private void open() throws Exception {
        String dir = System.getProperty("stub.data.dir", "stubs/server/data");
        settings = read(dir + "/settings.json");
        data = read(dir + "/content.json");
        for (JsonElement c : data.getAsJsonArray("comments")) seed(c.getAsJsonObject(), c.getAsJsonObject().get("article").getAsInt(), null);
        table();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.dir", "target/stub-tls") + "/keystore.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        listen(Integer.getInteger("stub.https.port", 443), ssl, false);
        listen(Integer.getInteger("stub.http.port", 80), null, false);
        listen(Integer.getInteger("stub.proxy.port", 8974), null, true);
        System.setProperty("stub.proxy.port", String.valueOf(servers.get(2).getAddress().getPort()));
    }

    /** Listens on stub.ip (127.0.0.1):port; a taken proxy port gives way to a free one, a taken server port is an error. */
    private void listen(int port, SSLContext ssl, boolean orAnyPort) throws IOException {
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        HttpServer s;
        try {
            s = ssl != null ? HttpsServer.create(new InetSocketAddress(ip, port), 0) : HttpServer.create(new InetSocketAddress(ip, port), 0);
        } catch (BindException e) {
            if (!orAnyPort) throw new BindException(ip + ":" + port + " is taken (another stub server running?)");
            s = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        }
        if (ssl != null) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        servers.add(s);
    }

    private void shutdown() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
    }

    private static JsonObject read(String file) throws IOException {
        try (Reader r = new FileReader(file, UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- the routing table: patterns over "host/path", their groups passed on as r.g ----

    private void on(String regex, Route r) { routes.put(Pattern.compile(regex), r); }

    private void table() {
        on(A + "getSettings", r -> settings(false));
        on(A + "getSettingsMapApp", r -> settings(true));
        on(A + "getArticle/(\\d+)", r -> article(find("articles", "id", r.g[0])));
        on(A + "getArticleId", r -> articleId(r.p("url")));
        on(A + "getRelatedArticles/(\\d+)", r -> find("articles", "id", r.g[0]).get("related"));
        on(A + "getCategory/(\\d+)", r -> category(find("categories", "id", r.g[0])));
        on(A + "getIssue/(\\w+)", this::issue);
        on(A + "getIssues/(\\w+)", r -> html(page("Issues", issueList(r.g[0]))));
        on(A + "favoriteArticles", r -> favourite(r, "fav_articles", "article_id", "articles", "favorite"));
        on(A + "favorites", r -> favourite(r, "fav_categories", "category_id", "categories", "favourite"));
        on(A + "(openMatch|openBoxScore|openRoster)/(\\d+)", r -> html(match(r.g[0], find("matches", "id", r.g[1]))));
        on(A + "openGamePlayer/(\\d+)", r -> html(page(str(find("players", "id", r.g[0]), "name"), "<p>Number " + str(find("players", "id", r.g[0]), "number") + "</p>")));
        on(A + "addToCart/(\\d+)", r -> addToCart(r, null, r.g[0]));
        on(A + "addToCartNew/(\\d+)/(\\d+)", r -> addToCart(r, r.g[0], r.g[1]));
        on(A + "cart", r -> r.user == null ? refuse("Please log in to see your cart.") : html(cart(r.user)));
        on(A + "subscriptionOffers", r -> r.user == null ? refuse("Please log in to see the offers.") : html(offers(r.user)));
        on(A + "subscriptionsOfUser", r -> r.user == null ? refuse("Please log in to see your subscriptions.") : html(subscriptions(r.user)));
        on(A + "couponForm/([\\w-]+)", r -> html(coupon(find("coupons", "slug", r.g[0]), r.user)));
        on(A + "checkTimeSubscription/(\\w+)/(\\d+)", r -> r.user == null ? refuse("Please log in first.")
                : obj("success", subscribed(r.user, str(find("issues", "id", r.g[0]), "id"))));
        on(A + "login", this::login);
        on(A + "register", this::register);
        on(A + "passwordForgot", r -> user(r.p("email")) == null ? refuse("No account with that e-mail.")
                : obj("message", "We sent a link to reset your password to " + str(user(r.p("email")), "email") + "."));
        on(A + "logout", r -> tokens.remove(Objects.toString(r.h.getFirst("X-Authorized"))) == null
                ? refuse("You are not logged in.") : obj("message", "You are logged out."));
        on(A + "signInGoogle", this::google);
        on(A + "getComments/(\\d+)", r -> commentList(find("articles", "id", r.g[0])));
        on(A + "getCommentsCount/(\\d+)", r -> obj("count", comments.stream().filter(c -> c.get("article_id").getAsInt() == find("articles", "id", r.g[0]).get("id").getAsInt()).count()));
        on(A + "setComment/(\\d+)", this::postComment);
        on(A + "setCommentLikeDislike/(\\d+)", this::vote);
        on("203\\.0\\.113\\.\\d+/", r -> new Page(200, "audio/wav", wav(2, 440)));
        on("(audience|dotmetrics)\\.example/.*", r -> { hits.add(r.g[0] + " " + new TreeMap<>(r.p)); return new Page(204, "text/plain", new byte[0]); });
        on("adocean\\.example/.*", r -> new Page(200, "application/json", ("{\"ads\":[" + Objects.toString(data.getAsJsonObject("ads").get(r.p("id")), "") + "]}").getBytes(UTF_8)));
        on("podcast\\.example/?", r -> web(podcasts()));
        on("podcast\\.example/audio/(\\w+)\\.wav", r -> new Page(200, "audio/wav", wav(1, 300 + 100 * find("podcasts", "id", r.g[0]).get("id").getAsInt())));
        on(H + "/?", r -> web(page("News", list(data.getAsJsonArray("categories"), c -> "<a href=\"" + SITE + "/category/" + str(c, "id") + "\">" + str(c, "name") + "</a>"))));
        on(H + "/article/(\\d+)/?", r -> web(articlePage(find("articles", "id", r.g[0]))));
        on(H + "/category/(\\d+)/?", r -> web(categoryPage(find("categories", "id", r.g[0]))));
        on(H + "/qr/(\\d+)(/html|/)?", r -> r.h.containsKey("isQr") && r.g[1] == null ? category(find("categories", "id", r.g[0]))
                : web(categoryPage(find("categories", "id", r.g[0]))));
        on(H + "/search", r -> web(search(r.p("q"))));
        on(H + "/favorites", r -> web(favouritesPage(r.user)));
        on(H + "/weather", r -> web(page("Weather", "<p>" + settings.getAsJsonObject("weather").get("temperature").getAsInt() + " &deg;C</p>")));
        on(H + "/files/issues/(\\w+)/(page|thumb)-(\\d+)\\.(png|svg)", this::issuePage);
        on(H + "/files/issues/(\\w+)/cover\\.png", r -> image(find("issues", "id", r.g[0]).get("id").getAsInt(), 1));
        on(H + "/files/books/(\\w+)\\.epub", r -> new Page(200, "application/epub+zip", epub(find("issues", "id", r.g[0]))));
        on(H + "/img/article/(\\d+)\\.png", r -> image(find("articles", "id", r.g[0]).get("id").getAsInt(), 0));
        on(H + "/img/gallery/(\\d+)/(\\d+)\\.png", r -> image(find("articles", "id", r.g[0]).get("id").getAsInt(), Integer.parseInt(r.g[1])));
        on(H + "/img/weather\\.png", r -> new Page(200, "image/png", png(48, 48, 0xFFD54F, 0)));
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            Headers h = x.getRequestHeaders();
            // A proxied request (the radio stream) names its host in the URI, the others in the Host header.
            String host = (u.getHost() != null ? u.getHost() : Objects.toString(h.getFirst("Host"), "")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            Map<String, String> p = new HashMap<>();
            form(u.getRawQuery(), p);
            form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
            boolean json = path.startsWith("/api/") || path.startsWith("/qr/") && h.containsKey("isQr");
            Object out;
            synchronized (this) {
                lang = Objects.toString(h.getFirst("X-Language"), "en");
                try {
                    out = answer(host, path, p, h);
                } catch (Refusal e) {
                    out = e;
                } catch (Exception e) {
                    out = new Refusal(500, e.toString());
                }
            }
            if (Boolean.getBoolean("stub.log")) System.out.println("stub: " + x.getRequestMethod() + " " + host + path + " " + p.keySet()
                    + " device " + h.getFirst("X-ANDROID-UUID") + (out instanceof Refusal ? " -> " + ((Refusal) out).getMessage() : ""));
            if (out instanceof Page pg) {
                send(x, pg.code, pg.type, pg.body);
            } else if (json || out instanceof JsonElement) {
                JsonObject env = out instanceof Refusal e ? obj("success", false, "error", obj("code", e.code, "message", e.getMessage()))
                        : obj("success", true, "result", out);
                send(x, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(UTF_8));
            } else {
                Refusal e = (Refusal) out;
                send(x, e.code, "text/html; charset=utf-8", page("Error " + e.code, "<p>" + esc(e.getMessage()) + "</p>").getBytes(UTF_8));
            }
        } finally {
            x.close();
        }
    }

    private Object answer(String host, String path, Map<String, String> p, Headers h) throws Exception {
        JsonElement fixed = data.getAsJsonObject("pages").get(host + path);
        if (fixed != null) return web(page(fixed.getAsJsonArray().get(0).getAsString(), "<p>" + fixed.getAsJsonArray().get(1).getAsString() + "</p>"));
        for (Map.Entry<Pattern, Route> e : routes.entrySet()) {
            Matcher m = e.getKey().matcher(host + path);
            if (!m.matches()) continue;
            String[] g = new String[m.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
            return e.getValue().answer(new Req(g, p, h, tokens.get(Objects.toString(h.getFirst("X-Authorized"), ""))));
        }
        throw new Refusal(404, "Not served here: " + host + path);
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        boolean none = code == 204 || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) x.getResponseBody().write(body);
    }

    // ---- helpers ----

    /** A JSON object from name, value pairs; null values are left out of the answer. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private JsonObject find(String list, String key, Object value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equalsIgnoreCase(String.valueOf(value))) return e.getAsJsonObject();
        }
        throw new Refusal(404, "Not found in " + list + ": " + value);
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static boolean flag(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** A refusal the app shows: its models carry the server's message in the result. */
    private static JsonObject refuse(String m) { return obj("message", m, "success", false); }

    private static JsonObject html(String html) { return obj("success", true, "html", html); }

    private static Page web(String html) { return new Page(200, "text/html; charset=utf-8", html.getBytes(UTF_8)); }

    private String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + esc(lang) + "\"><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String list(Iterable<JsonElement> items, Function<JsonObject, String> item) {
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonElement e : items) b.append("<li>").append(item.apply(e.getAsJsonObject())).append("</li>");
        return b.append("</ul>").toString();
    }

    private static String button(String js, String text) { return "<button onclick=\"WAI." + js + "\">" + esc(text) + "</button>"; }

    private static String articleLink(JsonObject a) {
        return "<a href=\"" + articleUrl(a) + "\" onclick=\"WAI.openArticle(" + str(a, "id") + ");return false\">" + esc(str(a, "title")) + "</a>";
    }

    // ---- settings, articles, categories, favourites ----

    private JsonObject settings(boolean mapApp) {
        JsonObject s = settings.deepCopy();
        JsonArray langs = s.getAsJsonArray("languages");
        // Read on each request (a test may switch them while the server runs): -Dstub.languages=2, -Dstub.options=has_bottom=true,...
        for (String kv : System.getProperty("stub.options", "").split(",")) {
            if (kv.contains("=")) s.getAsJsonObject("options").addProperty(kv.split("=")[0], Boolean.valueOf(kv.split("=")[1]));
        }
        if (!"2".equals(System.getProperty("stub.languages"))) {
            while (langs.size() > 1) langs.remove(1);
            langs.get(0).getAsJsonObject().addProperty("default", 1);
            s.getAsJsonObject("options").addProperty("multilanguage", false);
        }
        // -Dstub.more=true: the first language's top menu gets more_top_menu too (six items), so a bottom bar overflows into "more"
        JsonArray more = s.remove("more_top_menu").getAsJsonArray();
        if (Boolean.getBoolean("stub.more")) langs.get(0).getAsJsonObject().getAsJsonArray("top_menu").addAll(more);
        Set<String> mapMenu = Set.of("home", "qr_scanner", "my_categories", "user", "settings", "about", "privacy");
        for (JsonElement l : mapApp ? langs : new JsonArray()) {
            JsonArray left = new JsonArray();
            for (JsonElement i : l.getAsJsonObject().getAsJsonArray("left_menu")) if (mapMenu.contains(str(i.getAsJsonObject(), "type"))) left.add(i);
            l.getAsJsonObject().add("left_menu", left);
        }
        return s;
    }

    private static String articleUrl(JsonObject a) { return SITE + "/article/" + str(a, "id"); }

    /** ArticleDetails; its fields with the few more that MapAppArticleResponse reads. */
    private JsonObject article(JsonObject a) {
        String id = str(a, "id");
        JsonArray images = new JsonArray(), galleries = new JsonArray();
        for (JsonElement caption : a.has("gallery") ? a.getAsJsonArray("gallery") : new JsonArray())
            images.add(obj("imageUrl", SITE + "/img/gallery/" + id + "/" + (images.size() + 1) + ".png", "caption", caption));
        if (images.size() > 0) galleries.add(obj("id", a.get("id"), "images", images));
        return obj("id", a.get("id"), "type", "article", "article_type", "standard", "title", str(a, "title"), "intro", str(a, "text"),
                "date", str(a, "date"), "url", articleUrl(a), "html", articlePage(a), "allow_comments", flag(a, "comments"),
                "category_id", a.get("category"), "category_name", str(find("categories", "id", str(a, "category")), "name"),
                "featured_image", obj("original", SITE + "/img/article/" + id + ".png"), "galleries", galleries);
    }

    private JsonObject articleId(String url) {
        String u = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        for (JsonElement e : data.getAsJsonArray("articles")) {
            if (articleUrl(e.getAsJsonObject()).equals(u)) return obj("found", true, "articleId", e.getAsJsonObject().get("id"));
        }
        return obj("found", false);
    }

    private String articlePage(JsonObject a) {
        String id = str(a, "id");
        StringBuilder b = new StringBuilder("<p><img src=\"" + SITE + "/img/article/" + id + ".png\" alt=\"\"></p><p>" + esc(str(a, "text")) + "</p>");
        for (int i = 1; a.has("gallery") && i <= a.getAsJsonArray("gallery").size(); i++) b.append("<img src=\"" + SITE + "/img/gallery/" + id + "/" + i + ".png\" alt=\"\">");
        if (a.has("match")) b.append("<p>").append(button("openMatch('" + str(a, "match") + "')", "Match report")).append("</p>");
        b.append("<p>").append(button("addFavoriteArticles('" + id + "')", "Add to favourites")).append(button("share('" + articleUrl(a) + "')", "Share")).append("</p>");
        JsonArray related = new JsonArray();
        for (JsonElement r : a.getAsJsonArray("related")) related.add(find("articles", "id", r.getAsString()));
        return page(str(a, "title"), b + "<h2>Related</h2>" + list(related, StubServer::articleLink));
    }

    private JsonArray inCategory(String id) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("articles")) if (str(e.getAsJsonObject(), "category").equals(id)) out.add(e);
        return out;
    }

    /** CategoryDetails; the QR scanner's answer (QRScannerResponse) has the same fields and the last two. */
    private JsonObject category(JsonObject c) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : inCategory(str(c, "id"))) ids.add(e.getAsJsonObject().get("id"));
        return obj("type", "url", "url", SITE + "/category/" + str(c, "id"), "related_articles", ids, "article_swipe", flag(c, "swipe"),
                "success", true, "first_related_article_image", ids.size() == 0 ? null : SITE + "/img/article/" + ids.get(0) + ".png");
    }

    private String categoryPage(JsonObject c) {
        return page(str(c, "name"), button("favorites('" + str(c, "id") + "')", "Follow this category") + list(inCategory(str(c, "id")), StubServer::articleLink));
    }

    private String search(String q) {
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            if (!q.isEmpty() && (str(e.getAsJsonObject(), "title") + " " + str(e.getAsJsonObject(), "text")).toLowerCase().contains(q.toLowerCase())) found.add(e);
        }
        return page("Search", "<form action=\"" + SITE + "/search\"><input name=\"q\" value=\"" + esc(q) + "\"><button>Search</button></form>"
                + (q.isEmpty() ? "" : "<p>" + found.size() + " found</p>") + list(found, StubServer::articleLink));
    }

    private String favouritesPage(JsonObject user) {
        if (user == null) return page("Favourites", "<p>Log in to see your favourites.</p>");
        StringBuilder b = new StringBuilder();
        for (JsonElement id : array(user, "fav_articles"))
            b.append("<p>").append(articleLink(find("articles", "id", id.getAsString()))).append(button("removeFavoriteArticles('" + id.getAsString() + "')", "Remove")).append("</p>");
        for (JsonElement id : array(user, "fav_categories"))
            b.append("<p><a href=\"" + SITE + "/category/" + id.getAsString() + "\">" + esc(str(find("categories", "id", id.getAsString()), "name")) + "</a>")
                    .append(button("removeFavorites('" + id.getAsString() + "')", "Remove")).append("</p>");
        return page("Favourites", b.toString());
    }

    private JsonObject favourite(Req r, String field, String param, String list, String add) {
        if (r.user == null) return refuse("Please log in first.");
        JsonObject item = find(list, "id", r.p(param));
        String action = r.p("action"), name = item.has("title") ? str(item, "title") : str(item, "name");
        if (!action.equals(add) && !action.equals("un" + add)) throw new Refusal(400, "Unknown action: " + action);
        boolean on = action.equals(add);
        JsonArray favs = array(r.user, field);
        JsonPrimitive id = new JsonPrimitive(str(item, "id"));
        if (on == favs.contains(id)) return obj("message", (on ? "Already in your favourites: " : "Not in your favourites: ") + name);
        if (on) favs.add(id); else favs.remove(id);
        return obj("message", (on ? "Added to your favourites: " : "Removed from your favourites: ") + name);
    }

    private String match(String view, JsonObject m) {
        String id = str(m, "id");
        JsonArray players = new JsonArray();
        for (JsonElement p : m.getAsJsonArray("players")) players.add(find("players", "id", p.getAsString()));
        String[] goals = str(m, "score").split(":");
        switch (view) {
            case "openRoster":
                return page("Roster: " + str(m, "home"), list(players, p -> str(p, "number") + " " + button("openGamePlayer('" + str(p, "id") + "')", str(p, "name"))));
            case "openBoxScore":
                return page("Box score", "<table><tr><td>" + esc(str(m, "home")) + "</td><td>" + goals[0] + "</td></tr><tr><td>"
                        + esc(str(m, "away")) + "</td><td>" + goals[1] + "</td></tr></table>");
            default:
                return page(str(m, "home") + " " + str(m, "score") + " " + str(m, "away"), button("openBoxScore('" + id + "')", "Box score") + button("openRoster('" + id + "')", "Roster"));
        }
    }

    // ---- issues and files ----

    private boolean subscribed(JsonObject user, String issue) {
        return user != null && array(user, "subscriptions").contains(new JsonPrimitive(issue));
    }

    /** IssueResponse: the issue and its pages; a paid issue only for a subscriber. */
    private JsonObject issue(Req r) {
        JsonObject i = find("issues", "id", r.g[0]);
        String id = str(i, "id"), base = SITE + "/files/issues/" + id + "/";
        if (flag(i, "paid") && !subscribed(r.user, id)) return refuse(str(i, "name") + " is for subscribers. Log in with a subscription to read it.");
        JsonArray pages = new JsonArray();
        for (int n = 1; i.has("pages") && n <= i.get("pages").getAsInt(); n++) {
            pages.add(obj("id", id + String.format("%02d", n), "media", obj("png", base + "page-" + n + ".png", "svg", base + "page-" + n + ".svg",
                    "thumb", base + "thumb-" + n + ".png")));
        }
        return obj("issue", obj("id", id, "name", str(i, "name"), "cover", base + "cover.png", "ebook", flag(i, "ebook"),
                "pdf_url", flag(i, "ebook") ? SITE + "/files/books/" + id + ".epub" : null), "pages", pages);
    }

    private String issueList(String group) {
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("issues")) if (str(e.getAsJsonObject(), "group").equals(group)) found.add(e);
        if (found.size() == 0) throw new Refusal(404, "Not found in issue lists: " + group);
        return list(found, i -> "<img src=\"" + SITE + "/files/issues/" + str(i, "id") + "/cover.png\" alt=\"\">" + button("openIssue('" + str(i, "id") + "')", str(i, "name")));
    }

    private Page issuePage(Req r) throws IOException {
        JsonObject i = find("issues", "id", r.g[0]);
        int n = Integer.parseInt(r.g[2]), w = r.g[1].equals("page") ? 400 : 80;
        if (n < 1 || !i.has("pages") || n > i.get("pages").getAsInt()) throw new Refusal(404, "No page " + n + " in " + str(i, "name"));
        if (r.g[3].equals("png")) return new Page(200, "image/png", png(w, w * 7 / 5, 0xFFFFFF, n));
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"560\"><rect width=\"400\" height=\"560\" fill=\"#fff\"/>"
                + "<text x=\"40\" y=\"60\" font-size=\"24\">" + esc(str(i, "name")) + ", page " + n + "</text></svg>";
        return new Page(200, "image/svg+xml", svg.getBytes(UTF_8));
    }

    private static Page image(int id, int bars) throws IOException {
        int[] colours = {0x90CAF9, 0xA5D6A7, 0xFFCC80, 0xCE93D8, 0xEF9A9A};
        return new Page(200, "image/png", png(320, 200, colours[id % colours.length], bars));
    }

    /** A plain picture: one colour with a bar per page number (no fonts needed). */
    private static byte[] png(int w, int h, int rgb, int bars) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < bars; i++) g.fillRect(w / 10, h / 10 + i * h / 8, w * 8 / 10, h / 20);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** A small EPUB 2 book: the mimetype entry stored first, a container, a package file and one page. */
    private static byte[] epub(JsonObject issue) throws IOException {
        String title = esc(str(issue, "name"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            byte[] mime = "application/epub+zip".getBytes(UTF_8);
            ZipEntry e = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(mime);
            String[][] files = {
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">issue-" + str(issue, "id")
                    + "</dc:identifier><dc:language>en</dc:language></metadata><manifest><item id=\"p\" href=\"page.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"p\"/></spine></package>"},
                {"page.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + esc(str(issue, "text")) + "</p></body></html>"}};
            for (String[] f : files) {
                z.putNextEntry(new ZipEntry(f[0]));
                z.write(f[1].getBytes(UTF_8));
            }
        }
        return b.toByteArray();
    }

    /** PCM WAV (8 kHz, 16 bit, mono) of a plain tone. */
    private static byte[] wav(int seconds, int hz) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    private String podcasts() {
        return page("Podcasts", list(data.getAsJsonArray("podcasts"), p -> button("openPlayer('" + esc(str(p, "title")) + "','https://podcast.example/audio/"
                + str(p, "id") + ".wav','" + SITE + "/img/article/" + str(p, "id") + ".png','" + esc(str(p, "category")) + "','" + str(p, "id") + "')", str(p, "title"))));
    }

    // ---- shop ----

    private Object addToCart(Req r, String userId, String productId) {
        if (r.user == null) return refuse("Please log in first.");
        if (userId != null && !userId.equals(str(r.user, "id"))) return refuse("This cart belongs to another user.");
        JsonObject product = find("products", "id", productId);
        array(r.user, "cart").add(product.get("id"));
        return obj("message", "Added to your cart: " + str(product, "name"), "triggerCart", cart(r.user));
    }

    private String cart(JsonObject user) {
        JsonArray items = new JsonArray();
        for (JsonElement id : array(user, "cart")) items.add(find("products", "id", id.getAsString()));
        return page("Cart of " + str(user, "email"), items.size() == 0 ? "<p>Your cart is empty.</p>" : list(items, p -> esc(str(p, "name")) + ", " + esc(str(p, "price"))));
    }

    private String offers(JsonObject user) {
        return page("Subscription offers", list(data.getAsJsonArray("offers"), o -> esc(str(o, "name")) + ", " + esc(str(o, "price")) + " "
                + (subscribed(user, str(o, "issue")) ? "(your subscription is active)" : button("couponForm('spring')", "Use a coupon"))));
    }

    private String subscriptions(JsonObject user) {
        JsonArray issues = new JsonArray();
        for (JsonElement id : array(user, "subscriptions")) issues.add(find("issues", "id", id.getAsString()));
        return page("Subscriptions of " + str(user, "email"), issues.size() == 0 ? "<p>You have no subscriptions.</p>"
                : list(issues, i -> button("openIssue('" + str(i, "id") + "')", str(i, "name"))));
    }

    private String coupon(JsonObject c, JsonObject user) {
        return page(str(c, "title"), "<p>" + str(c, "discount") + "% off</p><form><input name=\"email\" value=\"" + (user == null ? "" : esc(str(user, "email")))
                + "\"><input name=\"code\" value=\"" + esc(str(c, "slug")) + "\"><button>Apply</button></form>");
    }

    // ---- users ----

    private JsonObject user(String emailOrName) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!emailOrName.isEmpty() && (emailOrName.equalsIgnoreCase(str(u, "email")) || emailOrName.equalsIgnoreCase(str(u, "username")))) return u;
        }
        return null;
    }

    private JsonObject newUser(String username, String email, String password, String firstName, String lastName) {
        JsonObject u = obj("id", data.getAsJsonArray("users").size() + 1, "username", username, "email", email, "password", password,
                "first_name", firstName, "last_name", lastName);
        data.getAsJsonArray("users").add(u);
        return u;
    }

    /** Login: the token is what later requests send as X-Authorized. */
    private JsonObject loggedIn(JsonObject u, String message) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return obj("message", message, "email", str(u, "email"), "first_name", str(u, "first_name"), "last_name", str(u, "last_name"), "token", token);
    }

    private JsonObject login(Req r) {
        JsonObject u = user(r.p("email"));
        if (u == null) return refuse("No account with that e-mail or user name.");
        if (!str(u, "password").equals(r.p.getOrDefault("password", ""))) return refuse("Wrong password.");
        return loggedIn(u, "Welcome, " + str(u, "first_name") + ".");
    }

    private JsonObject register(Req r) {
        String email = r.p("email"), password = r.p.getOrDefault("password", "");
        if (r.p.containsKey("username") && r.p("username").isEmpty()) return refuse("Please enter a user name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refuse("Please enter a valid e-mail address.");
        if (password.length() < 6) return refuse("The password needs at least 6 characters.");
        if (!password.equals(r.p.get("repeat_password"))) return refuse("The passwords do not match.");
        if (r.p.containsKey("first_name") && (r.p("first_name").isEmpty() || r.p("last_name").isEmpty())) return refuse("Please enter your first and last name.");
        if (user(email) != null) return refuse("An account with this e-mail already exists.");
        if (r.p.containsKey("username") && user(r.p("username")) != null) return refuse("This user name is taken.");
        newUser(r.p.containsKey("username") ? r.p("username") : email, email, password, r.p("first_name"), r.p("last_name"));
        return obj("success", true, "message", "Your account " + email + " was created.");
    }

    /** The Google id token is taken plainly as the account's e-mail; a new account is made on first sign-in. */
    private JsonObject google(Req r) {
        String g = r.p("gToken");
        if (g.isEmpty()) return refuse("Google sign-in failed.");
        JsonObject u = user(g) != null ? user(g) : newUser(g, g, UUID.randomUUID().toString(), g.replaceFirst("@.*", ""), "");
        return loggedIn(u, "Signed in with Google as " + str(u, "email") + ".");
    }

    // ---- comments ----

    private JsonObject addComment(int article, String name, String content, String date, String parent, int likes) {
        JsonObject c = obj("id", comments.size() + 1, "article_id", article, "content", content, "publish_date", date, "updated_at", date,
                "status", 1, "user_name", name, "parent_comment_id", parent, "likes", likes, "dislikes", 0);
        comments.add(c);
        return c;
    }

    private void seed(JsonObject s, int article, String parent) {
        JsonObject c = addComment(article, str(s, "user_name"), str(s, "content"), str(s, "date"), parent, s.has("likes") ? s.get("likes").getAsInt() : 0);
        for (JsonElement reply : s.has("replies") ? s.getAsJsonArray("replies") : new JsonArray()) seed(reply.getAsJsonObject(), article, str(c, "id"));
    }

    private JsonObject comment(String id) {
        for (JsonObject c : comments) if (str(c, "id").equals(id)) return c;
        throw new Refusal(404, "Not found in comments: " + id);
    }

    /** Comments of an article whose parent is the given one, each with its answers. */
    private JsonArray thread(int article, String parent) {
        JsonArray out = new JsonArray();
        for (JsonObject c : comments) {
            if (c.get("article_id").getAsInt() != article || !Objects.equals(str(c, "parent_comment_id"), parent)) continue;
            JsonObject o = c.deepCopy();
            o.add("answers", thread(article, str(c, "id")));
            out.add(o);
        }
        return out;
    }

    private JsonObject commentList(JsonObject a) {
        return obj("title", str(a, "title"), "comments", thread(a.get("id").getAsInt(), null));
    }

    private JsonObject postComment(Req r) {
        JsonObject a = find("articles", "id", r.g[0]), parent = r.p.containsKey("commentId") ? comment(r.p("commentId")) : null;
        String content = r.p("content"), name = r.user != null ? str(r.user, "first_name") + " " + str(r.user, "last_name") : r.p("name");
        if (!flag(a, "comments")) return refuse("Comments are closed for this article.");
        if (name.isBlank()) return refuse("Please enter your name.");
        if (content.isEmpty() || content.length() > 255) return refuse("A comment has 1 to 255 characters.");
        if (parent != null && parent.get("article_id").getAsInt() != a.get("id").getAsInt()) return refuse("That comment belongs to another article.");
        addComment(a.get("id").getAsInt(), name.trim(), content, new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()), parent == null ? null : str(parent, "id"), 0);
        return obj("message", parent == null ? "Your comment was posted." : "Your reply was posted.");
    }

    private JsonObject vote(Req r) {
        JsonObject c = comment(r.g[0]);
        String type = r.p("type");
        if (!type.equals("like") && !type.equals("dislike")) throw new Refusal(400, "Unknown vote: " + type);
        c.addProperty(type + "s", c.get(type + "s").getAsInt() + 1);
        return obj("message", "Thank you for your vote.");
    }
}
