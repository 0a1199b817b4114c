/*
 * Drives WebActivity under Robolectric through its WebView shadow. It covers which URL is loaded
 * and when, how links are routed, and how JavaScript dialogs and console output are handled. It
 * also checks back navigation and the reload that follows a changed web version. A load is counted
 * by its log line, which shows whether a resume or new intent loaded again. The last test serves
 * version files from a local HttpServer and waits for the background checks to store what they
 * read.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebActivityTest extends AppHarness {
    ActivityController<WebActivity> controller;

    WebActivity open(String url) {
        Intent intent = new Intent(app, WebActivity.class);
        // A null URL leaves the intent without data so the activity falls back to its default.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    ShadowWebView web() {
        return shadowOf(controller.get().mWebView);
    }

    /**
     * Counts load log lines rather than WebView calls, so a repeated load of the same URL is still
     * seen.
     */
    long loads() {
        return log().stream().filter(line -> line.startsWith("WebActivity load url [")).count();
    }

    @Test
    public void loadsConvertedDefaultUrlOnlyTheFirstTime() {
        open(null);
        // With no intent URL, the configured web app host is loaded.
        assertEquals("https://meta.app.example", web().getLastLoadedUrl());

        // A new intent without data followed by a resume must not load again.
        controller.newIntent(new Intent(app, WebActivity.class)).pause().resume();

        assertEquals(1, loads());
    }

    @Test
    public void usesIntentUrlOnceAndTheHostThePageSets() {
        open("https://go.app.example/d/1?x=2");
        // The intent URL keeps its path and query but takes the web app host in place of its own.
        assertEquals("https://meta.app.example/d/1?x=2", web().getLastLoadedUrl());
        controller.pause().resume();
        assertEquals(1, loads());

        ((WebInterface) web().getJavascriptInterface("Native")).setWebAppHost("http://localhost:8080");
        controller.newIntent(new Intent(app, WebActivity.class).setData(Uri.parse("https://go.app.example/d/2")));
        controller.pause().resume();

        assertEquals("http://localhost:8080/d/2", web().getLastLoadedUrl());
        assertEquals(2, loads());
    }

    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so it serves only for getUrl; a call
        // to any other method would fail on the return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void spinnerFollowsPageLoadAndOtherHostsOpenExternally() {
        WebActivity activity = open(null);
        WebViewClient client = web().getWebViewClient();

        // The spinner shows while a page loads and hides once the page is visible.
        client.onPageStarted(activity.mWebView, "https://meta.app.example", null);
        assertEquals(View.VISIBLE, activity.progressSpinner.getVisibility());
        client.onPageCommitVisible(activity.mWebView, "https://meta.app.example");
        assertEquals(View.GONE, activity.progressSpinner.getVisibility());

        // These hosts stay in the WebView: the method returns false and no activity starts.
        for (String own : new String[]{"https://webapp.example/a", "https://x.webapp.example", "http://localhost:3000", "http://dev-machine.example"}) {
            assertFalse(own, client.shouldOverrideUrlLoading(activity.mWebView, request(own)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host returns true and is sent to an ACTION_VIEW intent; non-web schemes go the
        // same way.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, request("https://other.example/page")));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/page", external.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, request("mailto:team@other.example")));
        assertEquals("mailto:team@other.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Idling the looper runs the work the button's click posts.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsDialogsAnswerThePageAndConsoleIsLogged() {
        WebActivity activity = open(null);
        WebChromeClient chrome = web().getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();

        // The receiver collects each result that is confirmed, so membership shows that a positive
        // answer reached the page.
        JsResult alert = new JsResult(confirmed::add);
        assertTrue(chrome.onJsAlert(activity.mWebView, "", "Hi", alert));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.contains(alert));

        JsResult declined = new JsResult(confirmed::add);
        chrome.onJsConfirm(activity.mWebView, "", "Sure?", declined);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels, which is read from the shadow because cancelling does not
        // reach the list.
        assertTrue(shadowOf(declined).wasCancelled());
        assertFalse(confirmed.contains(declined));

        JsResult accepted = new JsResult(confirmed::add);
        chrome.onJsConfirm(activity.mWebView, "", "Sure?", accepted);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.contains(accepted));

        JsPromptResult prompt = new JsPromptResult(confirmed::add);
        chrome.onJsPrompt(activity.mWebView, "", "Name?", "Ann", prompt);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.contains(prompt));
        // Pressing OK with the field untouched returns the default value to the page.
        assertEquals("Ann", prompt.getStringResult());

        chrome.onConsoleMessage(new ConsoleMessage("page says", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        // Console messages reach the app log with a WEB: prefix.
        assertLogged("WEB: page says");
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        WebActivity activity = open(null);
        web().setCanGoBack(true);
        // With history available, back steps back one page and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        // With no history left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newWebVersionClearsCacheAndReloadsOnce() throws Exception {
        String[] version = {"1.0"};
        // Port 0 makes the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first line is taken as the version, as the stored values below show.
            byte[] body = (version[0] + "\nrest").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AppConfig config = new AppConfig();
            config.addWebVersion(base + "/index.txt");
            config.addWebVersion(base + "/ar.txt");
            Context.initializeWithConfig(app, config);
            AppSettings settings = Context.inst().settings();

            open(null);
            // The versions are fetched off the main thread. On the first check nothing is stored,
            // so no reload may follow.
            waitFor(() -> "1.0".equals(settings.getWebVersion(base + "/index.txt")) && "1.0".equals(settings.getWebVersion(base + "/ar.txt")));
            assertEquals(0, web().getReloadInvocations());

            version[0] = "2.0";
            open(null);
            // Both URLs change together, yet the page reloads only once, with the cache cleared
            // first.
            waitFor(() -> "2.0".equals(settings.getWebVersion(base + "/index.txt")) && "2.0".equals(settings.getWebVersion(base + "/ar.txt")));
            // The reload is posted to the main looper, so it must be idled after the versions are
            // stored.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, web().getReloadInvocations());
            assertTrue(web().wasClearCacheCalled());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
