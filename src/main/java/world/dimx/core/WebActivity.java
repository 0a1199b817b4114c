/*
 * Hosts a single full-screen WebView for the web app and bridges it to native code. Each intent's
 * data string becomes the page URL: onCreate and onResume both call handleIntent, and onNewIntent
 * only stores the intent. After a URL is loaded the intent is cleared, so a later resume does not
 * load it again. In the background, one thread per configured version URL compares the published
 * version with the stored one and clears the cache and reloads once when it changes. JavaScript
 * dialogs, console output, external links and the back key are routed through the clients set up
 * in onCreate.
 */
package world.dimx.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifImageView;

public class WebActivity extends Activity {

    WebView mWebView;
    WebInterface mWebInterface;
    GifImageView progressSpinner;

    /**
     * Lets handleIntent fall back to the default URL on its first call only.
     */
    Boolean mFirstTimeUrlLoad = true;

    /**
     * Trace at launch with no data: onCreate gets "" and loads the default URL. The onResume that
     * follows gets "" with the flag already false and returns, so the page is not reloaded.
     */
    private void handleIntent() {
        String intentString = getIntentString();

        Logger.info("WebActivity handleIntent [" + intentString + "]");

        if (intentString.isEmpty() && mFirstTimeUrlLoad) {
            // default URL
            intentString = Context.inst().appConfig().defaultAppUrl();
            Logger.info("WebActivity intent default override [" + intentString + "]");
        }

        mFirstTimeUrlLoad = false;

        if (intentString.isEmpty()) {
            return;
        }

        String url = Context.inst().convertAppUrlToWebUrl(intentString);

        Logger.info("WebActivity load url [" + url + "]");

        mWebView.loadUrl(url);
        // Clearing the intent stops the next onResume from loading the same URL again. A new URL
        // arrives only through onNewIntent.
        setIntent(null);
    }

    /**
     * Shared by all VersionChecker threads of this activity. compareAndSet lets only the first
     * thread that sees a change clear the cache and reload.
     */
    AtomicBoolean versionReloadRequested = new AtomicBoolean(false);

    /**
     * Reads only the first line of the response as the version and compares it with the value
     * stored under the same URL.
     */
    class VersionChecker implements Runnable {
        String url;

        public VersionChecker(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                URL versionUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) versionUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = reader.readLine();
                reader.close();

                String cachedVer = Context.inst().settings().getWebVersion(url);

                Logger.info("Web version [" + url + "] cached [" + cachedVer + "] latest [" + line + "]");

                // An empty reply or an unchanged version leaves both the stored value and the page
                // untouched.
                if (line.isEmpty() || line.equals(cachedVer)) {
                    return;
                }

                // An empty stored value means the first check ever was made for this URL. In that
                // case the version is only recorded and the page is not reloaded. Example: stored
                // "" and latest "12" only stores "12". Stored "11" and latest "12" clears the
                // cache and reloads, even if several URLs changed at once.
                if (!cachedVer.isEmpty() && versionReloadRequested.compareAndSet(false, true)) {
                    Logger.info("Version change detected: " + url);
                    Logger.info("Clearing cache and reloading.");

                    // WebView calls must run on the UI thread, so the work is posted from the
                    // checker thread.
                    runOnUiThread(() -> {
                        mWebView.clearCache(true);
                        mWebView.reload();
                    });
                }

                Context.inst().settings().setWebVersion(url, line);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void validateVersions() {
        ArrayList<String> versionUrls = Context.inst().appConfig().webVersions();
        if (versionUrls.isEmpty()) {
            return;
        }
        // The pool has one thread per URL, so all checks run at once. shutdown lets the queued
        // checks finish but accepts no new ones.
        ExecutorService executor = Executors.newFixedThreadPool(versionUrls.size());

        for (String url : versionUrls) {
            executor.execute(new VersionChecker(url));
        }

        executor.shutdown();
    }

    private String getIntentString() {
        String s = "";

        if (getIntent() != null && getIntent().getDataString() != null) {
            s = getIntent().getDataString();
        }

        Logger.info("WebActivity getIntentString [" + s + "]");
        return s;
    }

    /**
     * Reads the hidden SystemProperties.get(key, default) through reflection. Any failure leaves
     * the result "", which never matches the "7" prefix test in onCreate.
     */
    private String getOneUiVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            version = (String) (get.invoke(null, "ro.build.version.oneui", ""));
        } catch (Exception ex) {
            // property not available: not a One UI device
        }
        return version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.warn("WebActivity::onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        mWebView = findViewById(R.id.webview);
        progressSpinner = findViewById(R.id.progressSpinner);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This must run before WebInterface is built, because its constructor uses Context.inst().
        Context.initializeOnce(getApplicationContext());

        if (getOneUiVersion().startsWith("7")) {
            mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        mWebInterface = new WebInterface(this, mWebView);
        // Page scripts reach the WebInterface methods marked @JavascriptInterface as
        // window.Native.
        mWebView.addJavascriptInterface(mWebInterface, "Native");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressSpinner.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                progressSpinner.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // hosts other than the app's own open in an external viewer
                String host = request.getUrl().getHost();
                if (!"webapp.example".equals(host) && (host == null || !host.endsWith(".webapp.example")) && !"localhost".equals(host) && !"dev-machine.example".equals(host)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.info("WEB: " + consoleMessage.message());
                // Returning true marks the message as handled, so page logs go only to Logger.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> result.confirm())
                        .setOnDismissListener(dialog -> result.confirm())
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> result.confirm())
                        .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
                        .setOnDismissListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                final EditText editText = new EditText(view.getContext());
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText(defaultValue);
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setView(editText)
                        .setPositiveButton("OK", (dialog, which) -> result.confirm(editText.getText().toString()))
                        .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
                        .setOnDismissListener(dialog -> result.cancel())
                        .create()
                        .show();
                return true;
            }
        });

        // JavaScript and DOM storage are on before handleIntent loads the first page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        handleIntent();
        validateVersions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getData() != null) {
            Logger.info("WebActivity onNewIntent [" + intent.getData().toString() + "]");
        } else {
            Logger.info("WebActivity onNewIntent [nil data]");
        }
        // The stored intent is loaded by handleIntent in the onResume that follows.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info("WebActivity::onResume");

        mWebInterface.onWebViewShow();

        // Asks the page to refresh its account data each time the activity becomes visible. The
        // result is only logged.
        mWebView.evaluateJavascript("window.DimxInterface.reloadAccount()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Logger.info("JS CALLBACK: [" + s + "]");
            }
        });

        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.warn("WebActivity::onPause");
        mWebInterface.onWebViewHide();
    }

    @Override
    protected void onStop() {
        Logger.warn("WebActivity::onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.warn("WebActivity::onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Page history is used before the activity itself is closed.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
