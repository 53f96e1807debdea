/*
 * Starts MainActivity under Robolectric with server, key and route taken from system properties.
 * It then requests the loaded page's path plus the comma-separated "get" paths through the
 * activity's own WebViewClient and prints each status, MIME type, size and text body.
 * MainActivityTest reuses the web and get helpers.
 */
package com.sollavan.librimmich;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start der App unter Robolectric: mvn -q test -Dtest=Launch [-Dserver=.. -Dkey=.. -Droute=.. -Dget=pfad,pfad] */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent in = new Intent();
        // Only properties that are set become extras, so an unset one adds nothing rather than a
        // null value.
        for (String k : new String[]{"server", "key", "route"})
            if (System.getProperty(k) != null) in.putExtra(k, System.getProperty(k));
        WebView w = web(Robolectric.buildActivity(MainActivity.class, in).setup().get());
        String url = shadowOf(w).getLastLoadedUrl();
        System.out.println("geladen: " + url);
        for (String p : (Uri.parse(url).getPath() + "," + System.getProperty("get", "")).split(",")) {
            if (p.isEmpty()) continue;
            WebResourceResponse r = get(w, p, "GET", new HashMap<>());
            byte[] b = r.getData().readAllBytes();
            String mt = String.valueOf(r.getMimeType());
            int st = r.getStatusCode() == 0 ? 200 : r.getStatusCode();   // 0 = ohne Status, die WebView nimmt 200
            System.out.println(p + " -> " + st + " " + mt + " " + b.length + " Bytes");
            if (mt.startsWith("text/") || mt.contains("json")) System.out.println(new String(b, UTF_8));
        }
    }

    /**
     * Relies on the WebView being the first child of the activity's content view.
     */
    static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** Anfrage wie die WebView sie stellt, durch den WebViewClient der Activity. */
    static WebResourceResponse get(WebView w, String path, String method, Map<String,String> headers) {
        // A bare path goes under MainActivity.HOST over https; a full URL is kept as given, so
        // other hosts can be tried.
        Uri u = Uri.parse(path.startsWith("http") ? path : "https://" + MainActivity.HOST + path);
        // The client the activity registered answers directly, without network or rendering; the
        // request poses as a plain main-frame load.
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String,String> getRequestHeaders() { return headers; }
        });
    }
}
