/*
 * Robolectric tests of MainActivity cover several areas: intents that set the route and store
 * server and key, and bundled assets served under a virtual host. They also cover /_immich/ paths
 * forwarded to a MockWebServer that plays the Immich server, the thumbnail disk cache and its
 * eviction, the JavaScript "Native" bridge, remote keys and the lifecycle. Each test first calls
 * start, which fills the shared fields c, a, w and sw that every other helper reads. Requests go
 * through Launch.get, so they take the same interception path a WebView load would, and
 * takeRequest then shows what the proxy sent on.
 */
package com.sollavan.librimmich;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As a JUnit rule the server starts before and shuts down after each test; srv.url("/") gives
     * its base URL.
     */
    @Rule public MockWebServer srv = new MockWebServer();   // Immich-Server
    ActivityController<MainActivity> c; MainActivity a; WebView w; ShadowWebView sw;

    void start(Intent in) { c = Robolectric.buildActivity(MainActivity.class, in).setup(); a = c.get(); w = Launch.web(a); sw = shadowOf(w); }
    void startWithServer() { start(new Intent().putExtra("server", srv.url("/").toString()).putExtra("key", "k1")); }
    /**
     * Reads the "librimmich" preferences in private mode; an unset key gives null.
     */
    String pref(String k) { return a.getSharedPreferences("librimmich", 0).getString(k, null); }
    WebResourceResponse get(String path) { return Launch.get(w, path, "GET", new HashMap<>()); }
    /**
     * Consumes the response stream, so each response can be read only once.
     */
    static String body(WebResourceResponse r) throws Exception { return new String(r.getData().readAllBytes(), UTF_8); }
    /**
     * Invokes by reflection the first public method of that name on the object registered as
     * "Native"; overloads are not told apart, and a primitive result comes back boxed, hence 5L
     * for cacheSize.
     */
    Object call(String name, Object... args) throws Exception {   // window.Native.<name>(...)
        Object n = sw.getJavascriptInterface("Native");
        for (Method m : n.getClass().getMethods()) if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(n, args); }
        throw new NoSuchMethodException(name);
    }
    /**
     * A repeat count above zero stands for a held key.
     */
    boolean key(int code, int repeat) { return a.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)); }

    /**
     * debug is null unless setWebContentsDebuggingEnabled runs, so the check for false in launch
     * also requires that the activity makes the call.
     */
    @Implements(WebView.class) public static class DebugWebView extends ShadowWebView {   // merkt sich das Remote-Debugging
        static Boolean debug;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debug = on; }
    }

    @Test @Config(shadows = DebugWebView.class)
    public void launch() {
        // The route is appended after "#", and both credentials land in the stored preferences.
        start(new Intent().putExtra("route", "/photos").putExtra("server", "http://h:2283").putExtra("key", "k1"));
        assertEquals("https://librimmich.app/index.html#/photos", sw.getLastLoadedUrl());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("http://h:2283", pref("serverUrl"));
        assertEquals("k1", pref("apiKey"));
        // Both a TV (leanback) launcher entry and a normal one must exist for the package.
        assertNotNull(a.getPackageManager().getLeanbackLaunchIntentForPackage(a.getPackageName()));
        assertNotNull(a.getPackageManager().getLaunchIntentForPackage(a.getPackageName()));
        assertEquals(false, DebugWebView.debug);   // kein debuggable-Build
    }

    @Test
    public void newIntentSavesCredentialsAndLoadsRoute() {
        start(new Intent());
        assertEquals("https://librimmich.app/index.html", sw.getLastLoadedUrl());
        // A route without a leading slash is appended verbatim, so "settings" gives "#settings".
        c.newIntent(new Intent().putExtra("route", "settings").putExtra("server", "http://n").putExtra("key", "k2"));
        assertEquals("https://librimmich.app/index.html#settings", sw.getLastLoadedUrl());
        assertEquals("http://n", pref("serverUrl"));
        assertEquals("k2", pref("apiKey"));
    }

    @Test
    public void virtualHostServesAssets() throws Exception {
        start(new Intent());
        // The root path is answered with the HTML page.
        WebResourceResponse r = get("/");
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("<html"));
        assertEquals(404, get("/fehlt.js").getStatusCode());
        // A path containing ".." is refused with 400 rather than resolved, while a missing asset
        // gives 404.
        assertEquals(400, get("/x/../index.html").getStatusCode());
        // For other hosts the client returns null, which lets the WebView load them itself.
        assertNull(Launch.get(w, "https://example.org/index.html", "GET", new HashMap<>()));
    }

    @Test
    public void connectionTest() throws Exception {
        start(new Intent());
        srv.enqueue(new MockResponse().setBody("{\"name\":\"Ida\"}"));
        // Server and key come from the query, not from stored preferences, since this test starts
        // without extras; the check goes to /api/users/me and the server's body is passed through.
        WebResourceResponse r = get("/_immich/test?server=" + srv.url("/") + "&key=t1");
        assertEquals(200, r.getStatusCode());
        assertEquals("{\"name\":\"Ida\"}", body(r));
        RecordedRequest q = srv.takeRequest();
        assertEquals("/api/users/me", q.getPath());
        assertEquals("t1", q.getHeader("x-api-key"));
        assertEquals(400, get("/_immich/test?server=" + srv.url("/")).getStatusCode());
        srv.shutdown();
        // Once the server is down the connection fails and the proxy answers 502.
        assertEquals(502, get("/_immich/test?server=" + srv.url("/") + "&key=t1").getStatusCode());
    }

    @Test
    public void apiProxy() throws Exception {
        startWithServer();
        srv.enqueue(new MockResponse().setBody("{\"assets\":{}}").setHeader("Content-Type", "application/json"));
        // A WebView interception exposes no request body, so the page sends the method as _m and
        // the body as unpadded URL-safe Base64 in _b; the proxy strips both and keeps x=1, as the
        // recorded request shows.
        String b = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"page\":2}".getBytes(UTF_8));
        WebResourceResponse r = get("/_immich/api/search/metadata?x=1&_m=POST&_b=" + b);
        assertEquals(200, r.getStatusCode());
        assertEquals("application/json", r.getMimeType());
        assertEquals("{\"assets\":{}}", body(r));
        // The proxy adds no-store caching and an open CORS header to API answers.
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        RecordedRequest q = srv.takeRequest();
        assertEquals("POST /api/search/metadata?x=1", q.getMethod() + " " + q.getPath());
        assertEquals("k1", q.getHeader("x-api-key"));
        assertEquals("{\"page\":2}", q.getBody().readUtf8());
        srv.enqueue(new MockResponse().setResponseCode(404).setBody("weg"));   // Fehler kommt unveraendert durch
        r = get("/_immich/api/albums");
        assertEquals(404, r.getStatusCode());
        assertEquals("weg", body(r));
        // An OPTIONS preflight is answered with 204 even though no mock response is queued.
        assertEquals(204, Launch.get(w, "/_immich/api/albums", "OPTIONS", new HashMap<>()).getStatusCode());
    }

    @Test
    public void apiWithoutServerIs503() {
        start(new Intent());
        // With no stored server, API calls end in 503.
        assertEquals(503, get("/_immich/api/people").getStatusCode());
    }

    @Test
    public void thumbnailsComeFromDiskCache() throws Exception {
        startWithServer();
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
        srv.enqueue(new MockResponse().setBody(new okio.Buffer().write(jpeg)).setHeader("Content-Type", "image/jpeg"));
        // thumb with size=thumbnail maps to /api/assets/<id>/thumbnail with the same query.
        assertArrayEquals(jpeg, get("/_immich/asset/a1/thumb?size=thumbnail").getData().readAllBytes());
        assertEquals("/api/assets/a1/thumbnail?size=thumbnail", srv.takeRequest().getPath());
        WebResourceResponse r = get("/_immich/asset/a1/thumb?size=thumbnail");   // zweites Mal ohne Netz
        assertEquals("image/jpeg", r.getMimeType());
        assertArrayEquals(jpeg, r.getData().readAllBytes());
        // Still one request in total, because the second copy came from the disk cache.
        assertEquals(1, srv.getRequestCount());
        srv.enqueue(new MockResponse().setBody(new okio.Buffer().write(jpeg)).setHeader("Content-Type", "image/jpeg"));
        // A person thumbnail maps to /api/people/<id>/thumbnail without a query.
        assertEquals(200, get("/_immich/person/p1").getStatusCode());
        assertEquals("/api/people/p1/thumbnail", srv.takeRequest().getPath());
        // An unknown asset kind such as "gross" gives 400.
        assertEquals(400, get("/_immich/asset/a1/gross").getStatusCode());
    }

    @Test
    public void originalsAndVideosStreamWithRange() throws Exception {
        startWithServer();
        srv.enqueue(new MockResponse().setResponseCode(206).setBody("abcd").setHeader("Content-Type", "video/mp4")
                .setHeader("Content-Range", "bytes 0-3/10").setHeader("Accept-Ranges", "bytes"));
        // The Range header must reach the server unchanged. Status 206, Content-Range and
        // Accept-Ranges must come back, with Content-Length matching the four body bytes.
        Map<String,String> h = new HashMap<>(); h.put("Range", "bytes=0-3");
        WebResourceResponse r = Launch.get(w, "/_immich/asset/v1/video", "GET", h);
        assertEquals(206, r.getStatusCode());
        assertEquals("video/mp4", r.getMimeType());
        assertEquals("bytes 0-3/10", r.getResponseHeaders().get("Content-Range"));
        assertEquals("bytes", r.getResponseHeaders().get("Accept-Ranges"));
        assertEquals("4", r.getResponseHeaders().get("Content-Length"));
        assertEquals("abcd", body(r));
        RecordedRequest q = srv.takeRequest();
        // The video kind maps to /api/assets/<id>/video/playback.
        assertEquals("/api/assets/v1/video/playback", q.getPath());
        assertEquals("bytes=0-3", q.getHeader("Range"));
        srv.enqueue(new MockResponse().setBody("bild").setHeader("Content-Type", "image/jpeg"));
        assertEquals("bild", body(get("/_immich/asset/o1/original")));
        assertEquals("/api/assets/o1/original", srv.takeRequest().getPath());
    }

    @Test
    public void cacheOverLimitDropsOldestDownTo80Percent() throws Exception {
        // The files exist before start because the activity runs eviction at launch on a thread
        // named "evict".
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs"); dir.mkdirs();
        for (int i = 0; i < 4; i++) {   // 4 x 200 MB, f0 am aeltesten
            File f = new File(dir, "f" + i);
            // 200L << 20 is 209,715,200 bytes; setLength makes the file that long without writing
            // data.
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(200L << 20); }
            // The files are one minute apart, so modification time orders them f0 to f3.
            f.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        start(new Intent());
        // getAllStackTraces lists only live threads, so an evict thread that has already ended is
        // simply not joined.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("evict")) t.join();
        // The total is 800 MB. If eviction stops once the total is at most 80 percent of the
        // limit, keeping f2 and f3 means 600 MB was above that mark and 400 MB was not, placing
        // the limit between 500 and 750 MB.
        assertFalse(new File(dir, "f0").exists());
        assertFalse(new File(dir, "f1").exists());
        assertTrue(new File(dir, "f2").exists() && new File(dir, "f3").exists());
    }

    @Test
    public void bridge() throws Exception {
        start(new Intent());
        call("saveSettings", "{\"serverUrl\":\"http://s\",\"apiKey\":\"k\",\"prefs\":{\"a\":1}}");
        // The second call omits serverUrl and sends an empty apiKey; the asserts show that neither
        // erases the stored value and that prefs objects are merged key by key.
        call("saveSettings", "{\"apiKey\":\"\",\"prefs\":{\"b\":2}}");
        JSONObject s = new JSONObject((String) call("getSettings"));
        assertEquals("http://s", s.getString("serverUrl"));
        // The key's presence is read as hasKey; the stored key itself is checked through
        // preferences.
        assertTrue(s.getBoolean("hasKey"));
        assertEquals("k", pref("apiKey"));
        assertEquals(1, s.getJSONObject("prefs").getInt("a"));
        assertEquals(2, s.getJSONObject("prefs").getInt("b"));
        // version may add text after versionName.
        assertTrue(((String) call("version")).startsWith(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName));
        // This relies on the thumbs directory already existing after start.
        File f = new File(a.getCacheDir(), "thumbs/x");
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(5); }
        assertEquals(5L, call("cacheSize"));
        call("clearCache");
        assertEquals(0L, call("cacheSize"));
        call("exit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void remoteKeysGoToPage() {
        start(new Intent());
        assertTrue(key(KeyEvent.KEYCODE_BACK, 0));
        // BACK is consumed and handed to the page, whose answer arrives in the callback.
        assertEquals("window.__tvKey && window.__tvKey('back')", sw.getLastEvaluatedJavascript());
        // evaluateJavascript delivers JSON, so "null" means the page kept BACK and the activity
        // stays open, while the quoted "exit" further down makes it finish.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(a.isFinishing());
        // Parallel arrays hold each key code and the name the page receives for it.
        int[] codes = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND};
        String[] names = {"menu", "playpause", "ffwd", "rewind"};
        for (int i = 0; i < codes.length; i++) {
            assertTrue(key(codes[i], 0));
            assertTrue(sw.getLastEvaluatedJavascript().endsWith("__tvKey('" + names[i] + "')"));
            // Key-up of these keys is consumed too.
            assertTrue(a.onKeyUp(codes[i], new KeyEvent(KeyEvent.ACTION_UP, codes[i])));
        }
        assertTrue(key(KeyEvent.KEYCODE_BACK, 1));   // gehaltenes Zurueck nicht nochmal senden
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT, 0));   // Pfeile regelt die Seite
        // Neither the held BACK nor the arrow evaluated anything new.
        assertTrue(sw.getLastEvaluatedJavascript().endsWith("('rewind')"));
        assertTrue(key(KeyEvent.KEYCODE_BACK, 0));
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageHasScreensAndKeyHook() throws Exception {
        start(new Intent());
        String page = body(get("/index.html"));
        // Checks that the bundled page contains the hooks and URLs the native side serves; the
        // string doubles as the failure message.
        for (String s : new String[]{"window.__tvKey", "'exit'", "Native.getSettings()", "Native.saveSettings(", "/_immich/test?server=",
                "/_immich/api/people", "/_immich/api/search/metadata?_m=POST&_b=", "/thumb?size=thumbnail", "/original", "/video"})
            assertTrue(s, page.contains(s));
    }

    @Test
    public void lifecycleReachesWebView() {
        start(new Intent());
        assertTrue(sw.wasOnResumeCalled());
        // pause, then stop and destroy, must each be forwarded to the WebView.
        c.pause();
        assertTrue(sw.wasOnPauseCalled());
        c.stop().destroy();
        assertTrue(sw.wasDestroyCalled());
    }
}
