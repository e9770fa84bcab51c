package com.network.billerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.android.vending.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load; the referrer test expects it with a ccid query
     * appended.
     */
    private static final String LANDING = "https://www.shopledger.example/web/landingPage";
    /**
     * A site on another host, used to check how links and permission requests from foreign origins
     * are handled.
     */
    private static final String OTHER_SITE = "https://ads.example/offer";

    @Test
    public void startLoadsTheLandingPageWithTheBridge() throws Exception {
        MainActivity activity = Page.start();
        assertEquals(LANDING, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // The app's marker is appended to WebView's default user agent, so only the ending is
        // checked.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" android_app_webview"));
        // isAndroidApp takes no arguments, so Page.call looks up the bridge method with an empty
        // parameter list.
        assertEquals("yes", Page.call(activity, "isAndroidApp"));
    }

    @Test
    public void startAsksForPermissionsAndExplainsLocation() {
        // Set before the start so that the location request also brings up the rationale dialog
        // whose message is checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = Page.start();
        // Both permissions are expected in a single request, location first.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith("Enable Location"));
    }

    @Test
    public void shortReferrerReloadsWithCcidOnFirstStartOnly() {
        // A bare referrer such as shop42 is expected to load the page with ccid=shop42 and to be
        // saved under ccid.
        PlayStore.install("shop42");
        MainActivity activity = Page.start();
        assertEquals(LANDING + "?ccid=shop42", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("shop42", MainActivity.preferences.getString("ccid", ""));

        // A second start in the same test sees the saved preferences, so the referrer is expected
        // not to be used again and the plain page loads.
        activity = Page.start();
        assertEquals(LANDING, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void utmReferrerLoadsThePlainPage() {
        // A utm-style referrer is expected to give no ccid, yet the lookup is still recorded as
        // done.
        PlayStore.install("utm_source=shop");
        MainActivity activity = Page.start();
        assertEquals(LANDING, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("", MainActivity.preferences.getString("ccid", ""));
        assertTrue(MainActivity.preferences.getBoolean("checkedInstallReferrer", false));
    }

    @Test
    public void clickedShopLinkStaysInTheWebViewAndOtherSitesGoToTheBrowser() {
        MainActivity activity = Page.start();
        String link = "https://www.shopledger.example/web/bills";
        // true means the client handled the URL itself, which here means loading it in the same
        // WebView.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link));
        assertEquals(link, shadowOf(activity.webView).getLastLoadedUrl());

        // This also returns true for another site, but the WebView keeps the shop URL and an
        // activity is started with the link instead.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, OTHER_SITE));
        assertEquals(link, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(OTHER_SITE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Sends a camera request from origin to the chrome client and returns the granted resources:
     * an empty array if the request was denied, or null if the client neither granted nor denied
     * it before returning. The one-slot array is needed because the anonymous class can't assign a
     * local variable.
     */
    private static String[] cameraRequestFrom(WebChromeClient chrome, final String origin) {
        final String[][] granted = new String[1][];
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test
    public void shopPageGetsCameraAndLocationOtherSitesDoNotAndTheConsoleIsLogged() {
        MainActivity activity = Page.start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, cameraRequestFrom(chrome, LANDING));
        assertArrayEquals(new String[0], cameraRequestFrom(chrome, OTHER_SITE));

        // Slot 0 holds the answer for the shop origin and slot 1 the answer for the other site;
        // the lambdas can only write through an array.
        final boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(LANDING, (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://ads.example/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);

        // ShadowLog keeps log lines per tag; get(0) assumes this is the first line logged under
        // MyApplication in this test.
        chrome.onConsoleMessage(new ConsoleMessage("ready", LANDING, 7, ConsoleMessage.MessageLevel.LOG));
        assertEquals("ready -- From line 7 of " + LANDING, ShadowLog.getLogsForTag("MyApplication").get(0).msg);
    }
}
