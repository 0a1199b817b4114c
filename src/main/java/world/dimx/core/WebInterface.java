/*
 * Serves as the JavaScript bridge exposed to the page as window.Native, and pushes native events
 * back into the page's window.DimxInterface. Methods marked @JavascriptInterface run on a WebView
 * worker thread, so work that touches the WebView is posted to the activity's UI thread. The
 * constructor subscribes updateGeolocation to the shared location provider, and
 * requestGeolocationUpdate asks that provider to notify its subscribers. Every injected script
 * checks that DimxInterface exists and logs a console error otherwise, which WebActivity forwards
 * to Logger.
 */
package world.dimx.core;

import android.app.Activity;
import android.location.Location;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebInterface {

    Activity mWebActivity;
    WebView mWebView;

    /**
     * Packs the location as "lat lon alt accuracy -1", with -1 for a missing altitude or accuracy.
     * Example: latitude 52.1, longitude 21.0, no altitude and accuracy 5.0 give "52.1 21.0 -1 5.0
     * -1". The last field is always -1.
     */
    private String geolocation2string(Location loc) {
        if (loc == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(loc.getLatitude());
        builder.append(" ");
        builder.append(loc.getLongitude());
        builder.append(" ");
        if (loc.hasAltitude()) {
            builder.append(loc.getAltitude());
        } else {
            builder.append("-1");
        }

        builder.append(" ");
        if (loc.hasAccuracy()) {
            builder.append(loc.getAccuracy());
        } else {
            builder.append("-1");
        }

        builder.append(" ");
        builder.append("-1");

        return builder.toString();
    }

    @JavascriptInterface
    public void showAR(String url, String settingsData, String accountData) {
        Context.inst().showARScreen(mWebActivity, url, settingsData, accountData);
    }

    @JavascriptInterface
    public String getAppInstanceId() {
        return Context.inst().settings().getAppInstanceId();
    }

    @JavascriptInterface
    public void setWebAppHost(String value) {
        Context.inst().settings().setWebAppHost(value);
    }

    @JavascriptInterface
    public void requestTrackingStatus(String dimension) {
        // An empty status string skips the page update entirely.
        String res = JniInterface.getAnchorsTrackingStatus(dimension);

        if (res.isEmpty()) {
            return;
        }

        mWebActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status text is inserted between single quotes inside JSON.parse, so the page
                // receives a parsed object and not a string.
                mWebView.evaluateJavascript(String.format("if (window.DimxInterface) {\n" +
                                "    if (window.DimxInterface.updateTrackingStatus) {\n" +
                                "        window.DimxInterface.updateTrackingStatus(JSON.parse('%s'))\n" +
                                "    } else {\n" +
                                "        console.error('FROM JAVA: window.DimxInterface.updateTrackingStatus not defined')\n" +
                                "    }\n" +
                                "} else {\n" +
                                "    console.error('FROM JAVA: window.DimxInterface not defined')\n" +
                                "}\n",
                        res), null);
            }
        });
    }

    @JavascriptInterface
    public void requestGeolocationUpdate() {
        mWebActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context.inst().locationProvider().notifySubscribers();
            }
        });
    }

    public void updateGeolocation(Location loc) {
        // A null location turns into the literal text 'null' in the script, because String.format
        // prints null as "null".
        mWebView.evaluateJavascript(String.format("if (window.DimxInterface) {\n" +
                        "    if (window.DimxInterface.updateGeolocation) {\n" +
                        "        window.DimxInterface.updateGeolocation('%s')\n" +
                        "    } else {\n" +
                        "        console.error('FROM JAVA: window.DimxInterface.updateGeolocation not defined')\n" +
                        "    }\n" +
                        "} else {\n" +
                        "    console.error('FROM JAVA: window.DimxInterface not defined')\n" +
                        "}\n",
                geolocation2string(loc)), null);
    }

    public void onWebViewHide() {
        mWebView.evaluateJavascript("if (window.DimxInterface) {\n" +
                "    window.DimxInterface.onWebViewHide()\n" +
                "} else {\n" +
                "    console.error('FROM JAVA: window.DimxInterface not defined')\n" +
                "}\n", null);
    }

    public void onWebViewShow() {
        mWebView.evaluateJavascript("if (window.DimxInterface) {\n" +
                "    window.DimxInterface.onWebViewShow()\n" +
                "} else {\n" +
                "    console.error('FROM JAVA: window.DimxInterface not defined')\n" +
                "}\n", null);
    }

    /**
     * Each instance adds its own subscription to the location provider.
     */
    WebInterface(Activity webActivity, WebView webView) {
        mWebActivity = webActivity;
        mWebView = webView;

        Context.inst().locationProvider().subscribeOnUpdate(this::updateGeolocation);
    }

}
