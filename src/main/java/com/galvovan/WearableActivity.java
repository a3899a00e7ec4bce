/*
 * Shows a bundled HTML page in a WebView below a back button, for signed-in users only, and lets
 * the page request trend data through a JavaScript bridge. Each bridge request runs on one
 * background thread, calls MobileAccount.trends with the token captured at creation, and returns
 * its result by calling window.receiveWearable on the UI thread. The screen stays valid only while
 * that same token is current: a sign-out or token change closes it on resume, and queued work and
 * results are dropped.
 */
package com.galvovan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WearableActivity extends Activity {

    private WebView web;
    private Store store;
    /**
     * Token captured in onCreate; current() compares it with the store's token to detect a session
     * change.
     */
    private String credential;
    /**
     * A single thread runs bridge requests one at a time off the UI thread; onDestroy calls
     * shutdownNow to drop queued ones.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Written on the UI thread in onDestroy and read from the bridge and executor threads, hence
     * volatile.
     */
    private volatile boolean closed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = Store.get(this);
        if (!store.signedIn()) { finish(); return; }
        credential = store.token();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xfff4f7f3);
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // System bar insets are read only on API 30 and above; older versions add no padding.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });
        Button back = new Button(this);
        back.setText("‹ Volver a Wearable");
        back.setOnClickListener(v -> finish());
        page.addView(back);
        web = new WebView(this); web.setBackgroundColor(0xfff4f7f3);
        // Height 0 with weight 1 gives the WebView all the space below the button.
        page.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false);
        // With network loads blocked, the page cannot fetch data itself and gets it only through
        // the bridge.
        settings.setAllowContentAccess(false); settings.setBlockNetworkLoads(true);
        settings.setSaveFormData(false);
        web.setWebViewClient(new WebViewClient() {
            // Navigation never happens inside the WebView; only allowlisted https links open externally.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                // Requires https and an exact match on one of three hosts; subdomains or plain
                // http are dropped without opening anything.
                if ("https".equals(uri.getScheme()) && (
                        "www.fda.gov".equals(host) || "www.heart.org".equals(host)
                        || "support.apple.com".equals(host))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
        });
        web.addJavascriptInterface(new Bridge(), "WearableNative");
        web.loadUrl("file:///android_asset/wearable.html");
    }

    /**
     * Valid only while the activity is alive, a user is signed in, and the token is unchanged
     * since creation.
     */
    private boolean current() { return !closed && store.signedIn() && credential.equals(store.token()); }

    @Override public void onResume() {
        super.onResume();
        // Rechecked on every return to the screen, so a sign-out or account switch made elsewhere
        // closes it.
        if (store != null && !current()) finish();
    }

    @Override public void onDestroy() {
        closed = true;
        // The interface is removed before destroy so the page can no longer reach the bridge.
        if (web != null) { web.removeJavascriptInterface("WearableNative"); web.destroy(); }
        io.shutdownNow();
        super.onDestroy();
    }

    private final class Bridge {
        @JavascriptInterface public void load(int id, String json) {
            // Requests that fail these checks, including JSON longer than 2,048 characters, get no
            // reply at all.
            if (!current() || json == null || json.length() > 2048) return;
            io.execute(() -> {
                String data = "null", error = "null";
                try {
                    // Checked again because a queued task may start after a sign-out.
                    if (!current()) return;
                    JSONObject body = new JSONObject(json);
                    // data is raw JSON text placed straight into the script, and error is a quoted
                    // string literal, so exactly one of them is not null.
                    data = MobileAccount.trends(body, credential).toString();
                } catch (Exception e) {
                    error = JSONObject.quote(
                            "No pudimos cargar el historial. Revisá tu conexión y volvé a intentar.");
                }
                // For example, a successful request with id 7 becomes
                // window.receiveWearable(7,{...},null).
                final String result = "window.receiveWearable(" + id + "," + data + "," + error + ")";
                runOnUiThread(() -> {
                    // Checked on the UI thread as well, so nothing runs against the WebView once
                    // onDestroy has set closed.
                    if (current()) web.evaluateJavascript(result, null);
                });
            });
        }
    }
}
