/*
 * Drives WebActivity under Robolectric and reaches it only through the object bound as the page's
 * "Native" JavaScript interface, then reads the results from the shadow WebView's last evaluated
 * script, the next started intent and the log checks inherited from AppHarness. Every test calls
 * open() first, because that fills the three shared fields. The location test pushes fixes through
 * the shadow LocationManager and idles the main looper so that the callbacks queued there run
 * before the assertions.
 */
package world.dimx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The "Native" bridge as the page calls it, and the location fixes that reach the page. */
public class WebInterfaceTest extends AppHarness {
    ActivityController<WebActivity> controller;
    ShadowWebView web;
    WebInterface bridge;

    /**
     * setup() carries the activity through create, start and resume, so the resume-time script has
     * already been evaluated when this returns. The cast fails if "Native" is bound to another
     * type.
     */
    void open() {
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        web = shadowOf(controller.get().mWebView);
        bridge = (WebInterface) web.getJavascriptInterface("Native");
    }

    @Test
    public void showArOpensArScreenWithUrlAndData() {
        open();
        bridge.showAR("https://go.app.example/d/3", "{\"s\":1}", "{\"a\":2}");

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ARActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://go.app.example/d/3", next.getDataString());
        assertEquals("{\"s\":1}", next.getStringExtra(ARActivity.SettingsDataField));
        assertEquals("{\"a\":2}", next.getStringExtra(ARActivity.AccountDataField));
    }

    @Test
    public void appInstanceIdIsStableAcrossRuns() {
        open();
        String id = bridge.getAppInstanceId();

        assertFalse(id.isEmpty());
        assertEquals(id, new AppSettings(app).getAppInstanceId());
    }

    @Test
    public void trackingStatusReachesThePageUnlessEmpty() {
        open();
        // The check looks for the absence of the call rather than of any script, since the resume
        // call was already evaluated in open().
        bridge.requestTrackingStatus("");
        assertFalse(web.getLastEvaluatedJavascript().contains("updateTrackingStatus"));

        bridge.requestTrackingStatus("dim-1");
        assertTrue(web.getLastEvaluatedJavascript().contains("window.DimxInterface.updateTrackingStatus(JSON.parse('{\"dimension\":\"dim-1\"}'))"));
    }

    @Test
    public void pageHearsOfResumeAndPause() {
        open();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.DimxInterface.reloadAccount()"));
        controller.pause();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.DimxInterface.onWebViewHide()"));
    }

    /**
     * When full is false, altitude and accuracy stay unset. The first fix shows how unset values
     * arrive: altitude 0 and accuracy -1 at the engine, -1 and -1 on the page. Heading is never
     * set, so it is always -1.
     */
    static Location fix(double latitude, boolean full) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        if (full) {
            location.setAltitude(100);
            location.setAccuracy(3);
        }
        return location;
    }

    @Test
    public void eachFixGoesToEngineAndPageNothingBefore() {
        open();
        bridge.requestGeolocationUpdate();
        assertFalse(loggedStartingWith("engine onGeolocationUpdate"));
        assertFalse(web.getLastEvaluatedJavascript().contains("updateGeolocation"));

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix(1.5, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertLogged("engine onGeolocationUpdate(latitude=1.5, longitude=2.5, altitude=0, accuracy=-1, heading=-1)");
        assertTrue(web.getLastEvaluatedJavascript().contains("updateGeolocation('1.5 2.5 -1 -1 -1')"));

        shadowOf(locationManager).simulateLocation(fix(1.75, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertLogged("engine onGeolocationUpdate(latitude=1.75, longitude=2.5, altitude=100, accuracy=3, heading=-1)");
        // Set values reach the page as Java double text (100.0, 3.0), while the engine log prints
        // them without decimals.
        assertTrue(web.getLastEvaluatedJavascript().contains("updateGeolocation('1.75 2.5 100.0 3.0 -1')"));

        // After pause the last evaluated script must still be the 1.75 fix, so a request made
        // while paused puts nothing newer on the page.
        controller.pause();
        bridge.requestGeolocationUpdate();
        assertTrue(web.getLastEvaluatedJavascript().contains("updateGeolocation('1.75 2.5 100.0 3.0 -1')"));
    }
}
