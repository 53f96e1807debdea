/*
 * Shows a bundled web app in a full-screen WebView on a TV and relays the page's calls to a media
 * server configured by URL and API key. Every request to HOST is intercepted: paths under
 * /_immich/ go to proxy, which maps them to the server's /api routes, adds the stored key and
 * keeps thumbnails in a disk cache, while all other paths are served from the www assets by asset.
 * The shared SharedPreferences hold the server URL, the key and a JSON blob of page preferences;
 * they are written by applyIntent and by the Bridge that script sees as window.Native.
 * Remote-control keys reach the page through window.__tvKey, and a background thread trims the
 * thumbnail cache on each onCreate.
 */
package com.sollavan.librimmich;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * This host is never looked up on the network, because shouldInterceptRequest answers every
     * request whose host matches it.
     */
    static final String HOST = "librimmich.app";
    private WebView web;
    private SharedPreferences prefs;
    /**
     * The thumbnail cache directory is shared by proxy (read and write), the evict thread and the
     * Bridge methods cacheSize and clearCache.
     */
    private File thumbDir;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The keys serverUrl, apiKey and prefs (a JSON string) are the only state shared between
        // the intent handler, the proxy and the Bridge.
        prefs = getSharedPreferences("librimmich", MODE_PRIVATE);
        thumbDir = new File(getCacheDir(), "thumbs");
        thumbDir.mkdirs();
        // This runs before loadUrl, so the page's first proxied request already sees the
        // credentials from the launch intent.
        applyIntent(getIntent());                      // Immich-Zugang aus dem Intent uebernehmen
        // 600L << 20 is 600 × 1,048,576 = 629,145,600 bytes. Eviction runs only here, on its own
        // thread, so the cache can grow past the limit until the next onCreate.
        new Thread(() -> evict(thumbDir, 600L << 20), "evict").start(); // 600 MB Limit

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#111113"));
        setContentView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setAllowFileAccess(false);
        s.setSupportZoom(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setUserAgentString(s.getUserAgentString() + " LibrimmichTV/1");
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);   // nur in Debug-Builds

        // Page script reaches this object as window.Native. Only methods marked
        // @JavascriptInterface are callable.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Returning null lets the WebView fetch the request itself as usual.
                if (!HOST.equals(req.getUrl().getHost())) return null;   // fremde Hosts direkt durch
                try {
                    String path = req.getUrl().getPath();
                    // A null path falls through to asset, which maps it to index.html.
                    if (path != null && path.startsWith("/_immich/")) return proxy(req);
                    return asset(path);
                } catch (Exception e) {
                    // An exception here, including a bad _b value in proxy, becomes a plain-text
                    // 500 instead of a failed load.
                    return text(500, "Internal error: " + e);
                }
            }
        });
        // route aus dem Intent als Hash-Fragment anhaengen.
        web.loadUrl("https://" + HOST + "/index.html" + routeFragment(getIntent()));
        web.requestFocus();
    }

    /**
     * A null intent or a missing route extra gives an empty string, so the bare start page loads.
     */
    private static String routeFragment(Intent in) {
        String r = in == null ? null : in.getStringExtra("route");
        return r == null ? "" : "#" + r;
    }

    /** Uebernimmt Immich-Zugangsdaten (server, key) aus dem Intent. */
    private void applyIntent(Intent in) {
        if (in == null) return;
        String url = in.getStringExtra("server"), key = in.getStringExtra("key");
        // Both extras must be present. A server or key sent alone is ignored, so the stored pair
        // is never half replaced.
        if (url != null && key != null) {
            prefs.edit().putString("serverUrl", url).putString("apiKey", key).apply();
        }
    }

    @Override
    protected void onNewIntent(Intent in) { // neue Route laden
        super.onNewIntent(in);
        applyIntent(in);
        // The whole page reloads even when no route extra is given, which returns the web app to
        // its start page.
        web.loadUrl("https://" + HOST + "/index.html" + routeFragment(in));
    }

    /** TV-Fernbedienung -> Web-App (window.__tvKey). */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                // The repeat-count check makes a held key send one event. Fast-forward and rewind
                // skip this check, so a held key sends one event per auto-repeat.
                if (event.getRepeatCount() == 0)
                    js("window.__tvKey && window.__tvKey('back')", v -> {
                        // evaluateJavascript hands back the result JSON-encoded, so the string
                        // exit arrives wrapped in quotes. Any other result keeps the activity
                        // open, because returning true stops the system's own back handling.
                        if ("\"exit\"".equals(v)) finish();      // Web-App meldet "exit" -> App schliessen
                    });
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (event.getRepeatCount() == 0)
                    js("window.__tvKey && window.__tvKey('menu')", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (event.getRepeatCount() == 0)
                    js("window.__tvKey && window.__tvKey('playpause')", null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                js("window.__tvKey && window.__tvKey('" +
                   (code == KeyEvent.KEYCODE_MEDIA_REWIND ? "rewind" : "ffwd") + "')", null);
                return true;
        }
        return super.onKeyDown(code, event);   // OK/Pfeile/etc. regelt die Web-App
    }

    /** Konsumierte Tasten auch auf KeyUp schlucken. */
    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        // This list must match the keys consumed in onKeyDown, so that their release is not
        // handled by default code either.
        switch (code) {
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return true;
        }
        return super.onKeyUp(code, event);
    }

    private void js(String code, ValueCallback<String> cb) {
        // The WebView must be used on the UI thread, so calls are posted there and may come from
        // any thread. cb may be null.
        runOnUiThread(() -> web.evaluateJavascript(code, cb));
    }

    @Override protected void onPause()  { super.onPause();  web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }

    // ---------- Asset-Serving virtueller Host ----------

    private WebResourceResponse asset(String path) throws IOException {
        // Both null and "/" become index.html. Dropping the leading slash turns "/app/main.js"
        // into the asset "www/app/main.js".
        if (path == null || path.equals("/")) path = "/index.html";
        String rel = path.substring(1);
        // Any relative path that contains "..", such as "a/../b", is answered with 400 before the
        // asset lookup.
        if (rel.contains("..")) return text(400, "bad path");
        InputStream in;
        try { in = getAssets().open("www/" + rel); }
        catch (IOException e) { return text(404, "not found: " + rel); }
        // Only .png and .svg names, matched case-sensitively here, get a null encoding. Every
        // other file is declared utf-8.
        WebResourceResponse r = new WebResourceResponse(mime(rel), rel.endsWith(".png") || rel.endsWith(".svg") ? null : "utf-8", in);
        Map<String,String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache");
        r.setResponseHeaders(h);
        return r;
    }

    /**
     * Suffixes are matched after lowercasing, so "LOGO.PNG" gives image/png. Unknown suffixes give
     * application/octet-stream.
     */
    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".js") || n.endsWith(".mjs")) return "text/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * The body is the UTF-8 bytes of msg. The header map is empty but not null, which withCors
     * relies on when it copies headers.
     */
    private static WebResourceResponse text(int code, String msg) {
        return new WebResourceResponse("text/plain", "utf-8", code, reason(code), new HashMap<>(),
                new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * WebResourceResponse rejects an empty reason phrase, so every status gets one. Unlisted codes
     * below 400 get "OK" (for example 207) and all others get "Error" (for example 422).
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK"; case 206: return "Partial Content"; case 304: return "Not Modified";
            case 400: return "Bad Request"; case 401: return "Unauthorized"; case 403: return "Forbidden";
            case 404: return "Not Found"; case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error"; case 502: return "Bad Gateway"; case 503: return "Service Unavailable";
            default: return code < 400 ? "OK" : "Error";
        }
    }

    // ---------- Immich-Proxy (/_immich/...) ----------

    private String server() { return prefs.getString("serverUrl", "").replaceAll("/+$", ""); }
    private String key() { return prefs.getString("apiKey", ""); }

    /**
     * The route is mapped to a server path, then answered from the thumbnail cache or forwarded
     * with the stored key. The reply is buffered for cacheable images and streamed otherwise.
     */
    private WebResourceResponse proxy(WebResourceRequest req) throws Exception {
        String full = req.getUrl().getPath();                  // /_immich/...
        // For example, /_immich/api/albums becomes /api/albums.
        String route = full.substring("/_immich".length());    // /api/... | /asset/... | /person/... | /test
        String query = req.getUrl().getEncodedQuery();
        Map<String,String> q = parseQuery(query);

        // Preflight requests are answered here with a 204 and CORS headers and are never
        // forwarded.
        if (req.getMethod().equals("OPTIONS")) return withCors(text(204, ""));

        // /test comes before the configuration check, so credentials can be tried before anything
        // is stored.
        if (route.equals("/test")) {
            return test(q.get("server"), q.get("key"));
        }
        if (server().isEmpty()) return text(503, "not configured");

        String path; String method = "GET"; byte[] body = null; boolean isThumb = false;

        if (route.startsWith("/asset/")) {
            // /asset/<id>/thumb|original|video
            String[] r = route.split("/");
            // "/asset/abc/thumb".split("/") gives ["", "asset", "abc", "thumb"], which is why at
            // least four parts are needed. Any further segments are ignored.
            if (r.length < 4) return text(400, "bad request");
            String id = r[2], kind = r[3];
            if (kind.equals("thumb")) {
                isThumb = true;
                path = "/assets/" + id + "/thumbnail?size=" + enc(q.getOrDefault("size", "preview"));
            } else if (kind.equals("original")) {
                path = "/assets/" + id + "/original";
            } else if (kind.equals("video")) {
                path = "/assets/" + id + "/video/playback";
            } else return text(400, "bad request");
        } else if (route.startsWith("/person/")) {
            isThumb = true;
            // The person id is taken raw: everything after /person/, slashes included.
            path = "/people/" + route.substring("/person/".length()) + "/thumbnail";
        } else if (route.startsWith("/api/")) {
            StringBuilder qs = new StringBuilder();
            // The two control parameters are dropped and the rest is kept encoded as received. For
            // example, "_m=PUT&_b=e30&page=2" forwards "?page=2" with method PUT and the decoded
            // body.
            for (String kv : (query == null || query.isEmpty()) ? new String[0] : query.split("&")) {
                if (kv.startsWith("_m=") || kv.startsWith("_b=")) continue;
                qs.append(qs.length() == 0 ? '?' : '&').append(kv);
            }
            path = route.substring("/api".length()) + qs;
            if (q.containsKey("_m")) method = q.get("_m");
            // A URL-safe Base64 decoder is used. Invalid input throws, and shouldInterceptRequest
            // turns that into a 500.
            if (q.containsKey("_b")) body = Base64.getUrlDecoder().decode(q.get("_b"));
        } else return text(404, "not found");

        File f = null;
        if (isThumb) {
            // The key hashes server plus path, and path includes the size query. So preview and
            // other sizes, and the same id on two servers, get separate files.
            f = new File(thumbDir, sha1(server() + path));
            // A missing file reports length 0, as an empty one would. A hit is answered without
            // network access or the API key.
            if (f.length() > 0) {                       // Disk-Cache Hit -> sofort, kein Netz, kein Auth
                // Refreshing the modification time keeps recently used thumbnails longest, because
                // evict deletes in lastModified order.
                f.setLastModified(System.currentTimeMillis());  // LRU
                String ct = mimeOfFile(f);
                return withCors(new WebResourceResponse(ct, null, 200, "OK", cacheHeaders(), new FileInputStream(f)));
            }
        }

        // "/api" is added back here. For example, /asset/abc/thumb becomes server() +
        // "/api/assets/abc/thumbnail?size=preview".
        URL u = new URL(server() + "/api" + path);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(isThumb ? 20000 : 45000);
        c.setRequestMethod(method);
        c.setRequestProperty("x-api-key", key());
        // The JSON Accept header goes to API calls and thumbnails, but not to original or video
        // downloads.
        if (!path.startsWith("/assets/") || isThumb) c.setRequestProperty("Accept", "application/json");
        String range = req.getRequestHeaders().get("Range");
        // Forwarding Range lets video seeking get partial responses. Content-Range, Accept-Ranges
        // and Content-Length are copied back below.
        if (range != null) c.setRequestProperty("Range", range);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body is written before getResponseCode. A write failure is outside the try below
            // and ends as a 500, not a 502.
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }

        int status; InputStream in; String ct;
        try {
            status = c.getResponseCode();
        } catch (IOException e) {
            c.disconnect();
            return withCors(text(502, String.valueOf(e)));
        }
        in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) in = new ByteArrayInputStream(new byte[0]);
        ct = c.getContentType();

        Map<String,String> respHeaders = new HashMap<>();
        for (String h : new String[]{"Content-Range", "Accept-Ranges", "Content-Length"}) {
            String v = c.getHeaderField(h); if (v != null) respHeaders.put(h, v);
        }

        // Only 200 responses with an image type are buffered and cached. Other thumbnail replies
        // are streamed through uncached.
        if (isThumb && status == 200 && ct != null && ct.startsWith("image/")) {
            byte[] data = readAll(in);
            c.disconnect();
            // Empty bodies are not saved, so a zero-length file never counts as a cache hit.
            if (data.length > 0) save(f, data);
            respHeaders.putAll(cacheHeaders());
            // Type parameters are dropped, so "image/jpeg; charset=x" becomes "image/jpeg".
            return withCors(new WebResourceResponse(ct.split(";")[0], null, 200, "OK", respHeaders, new ByteArrayInputStream(data)));
        }
        // API replies get no-store so the WebView never reuses them. Original and video downloads
        // keep only the copied headers.
        if (!isThumb && !path.startsWith("/assets/")) respHeaders.put("Cache-Control", "no-store");
        // Verbindung erst trennen, wenn der Stream geschlossen wird.
        InputStream streamIn = new FilterInputStream(in) {
            @Override public void close() throws IOException {
                try { super.close(); } finally { c.disconnect(); }
            }
        };
        String ctype = ct == null ? "application/octet-stream" : ct.split(";")[0].trim();
        return withCors(new WebResourceResponse(ctype, null, status, reason(status), respHeaders, streamIn));
    }

    /**
     * This ignores the stored settings. It GETs /api/users/me with the given pair and returns the
     * real status and body, so the page can tell 200 from 401.
     */
    private WebResourceResponse test(String serverIn, String keyIn) {
        try {
            if (serverIn == null || keyIn == null) return withCors(text(400, "bad request"));
            URL u = new URL(serverIn.replaceAll("/+$", "") + "/api/users/me");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("x-api-key", keyIn);
            c.setRequestProperty("Accept", "application/json");
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            c.disconnect();
            return withCors(new WebResourceResponse("application/json", "utf-8", status, reason(status), new HashMap<>(), new ByteArrayInputStream(data)));
        } catch (Exception e) {
            return withCors(text(502, String.valueOf(e)));
        }
    }

    private static Map<String,String> cacheHeaders() {
        // 31,536,000 seconds is 365 × 86,400, one year, which matches keying cached thumbnails by
        // server, id and size.
        Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "max-age=31536000"); return h;
    }

    private static WebResourceResponse withCors(WebResourceResponse r) {
        // A copy is made because the headers may be null or shared. Existing headers are kept and
        // the two CORS headers are added or overwritten.
        Map<String,String> h = r.getResponseHeaders() == null ? new HashMap<>() : new HashMap<>(r.getResponseHeaders());
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Access-Control-Allow-Headers", "*");
        r.setResponseHeaders(h);
        return r;
    }

    // ---------- Helpers ----------

    private static String mimeOfFile(File f) {
        // The type is sniffed from up to 12 leading bytes: RIFF gives webp, FF D8 gives jpeg, 89
        // 'P' gives png. Unmatched or unreadable files fall back to image/webp.
        try (InputStream in = new FileInputStream(f)) {
            byte[] h = new byte[12]; int n = in.read(h);
            if (n >= 12 && h[0]=='R' && h[1]=='I' && h[2]=='F' && h[3]=='F') return "image/webp";
            if (n >= 3 && (h[0]&0xff)==0xff && (h[1]&0xff)==0xd8) return "image/jpeg";
            if (n >= 4 && (h[0]&0xff)==0x89 && h[1]=='P') return "image/png";
        } catch (IOException ignored) {}
        return "image/webp";
    }

    private static void save(File f, byte[] data) {
        try {
            // The temp name includes the thread id, so concurrent saves of the same key write
            // separate files. Only a completed file is renamed into place.
            File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(data); }
            // If the rename fails the temp file is removed. I/O errors are swallowed, so a cache
            // write never breaks the response.
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (IOException ignored) {}
    }

    /**
     * Reads until read returns 0 or -1 and closes the input, so callers must not reuse it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        in.close();
        return o.toByteArray();
    }

    /**
     * Pairs without "=" or with an empty name ("a", "=x") are skipped, a later duplicate replaces
     * an earlier one, and URLDecoder turns "+" into a space.
     */
    private static Map<String,String> parseQuery(String q) {
        Map<String,String> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            try {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
                      URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {}
        }
        return m;
    }

    private static String enc(String s) {
        // If encoding fails, the raw string is returned.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String sha1(String s) throws Exception {
        // The digest is 20 bytes, which gives a 40-character lowercase hex file name.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long dirSize(File d) {
        // Only direct children are counted, which fits thumbDir because save writes no
        // subdirectories.
        long s = 0; File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) s += f.length();
        return s;
    }

    /**
     * The oldest files go first until the total is at most 80% of max. With the 629,145,600-byte
     * limit, eviction starts above that and stops at or below 503,316,480 bytes.
     */
    private static void evict(File dir, long max) {
        File[] fs = dir.listFiles(); if (fs == null) return;
        long sum = 0; for (File f : fs) sum += f.length();
        if (sum <= max) return;
        Arrays.sort(fs, Comparator.comparingLong(File::lastModified)); // aelteste zuerst
        for (File f : fs) {
            if (sum <= max * 0.8) break;
            sum -= f.length(); f.delete();
        }
    }

    // ---------- JS-Bridge (window.Native) ----------

    private class Bridge {
        /**
         * The API key is never returned, only whether one is stored. If the stored prefs are not
         * valid JSON, the fixed fallback with empty values is returned.
         */
        @JavascriptInterface
        public String getSettings() {
            try {
                JSONObject o = new JSONObject();
                o.put("serverUrl", prefs.getString("serverUrl", ""));
                o.put("hasKey", !prefs.getString("apiKey", "").isEmpty());
                o.put("musicFolder", "");
                o.put("prefs", new JSONObject(prefs.getString("prefs", "{}")));
                return o.toString();
            } catch (Exception e) { return "{\"serverUrl\":\"\",\"hasKey\":false,\"musicFolder\":\"\",\"prefs\":{}}"; }
        }
        @JavascriptInterface
        public void saveSettings(String json) {
            try {
                JSONObject in = new JSONObject(json);
                SharedPreferences.Editor e = prefs.edit();
                if (in.has("serverUrl")) e.putString("serverUrl", in.getString("serverUrl"));
                if (in.has("apiKey") && !in.getString("apiKey").isEmpty()) e.putString("apiKey", in.getString("apiKey"));
                if (in.has("prefs")) {                       // mit gespeicherten prefs mergen
                    JSONObject cur = new JSONObject(prefs.getString("prefs", "{}"));
                    JSONObject add = in.getJSONObject("prefs");
                    Iterator<String> it = add.keys();
                    while (it.hasNext()) { String k = it.next(); cur.put(k, add.get(k)); }
                    e.putString("prefs", cur.toString());
                }
                // Any parse error jumps past apply, so a malformed call changes nothing at all.
                e.apply();
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public String version() { return "0.3.15 (Fire TV)"; }
        @JavascriptInterface
        public long cacheSize() { return dirSize(thumbDir); }
        @JavascriptInterface
        public void clearCache() {
            // Only the files present at this moment are deleted. A thumbnail being saved at the
            // same time can still appear afterwards.
            File[] fs = thumbDir.listFiles(); if (fs != null) for (File f : fs) f.delete();
        }
        @JavascriptInterface
        public void exit() { runOnUiThread(MainActivity.this::finish); }
    }
}
