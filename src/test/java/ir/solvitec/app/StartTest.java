/*
 * Checks what the activity does at launch and how its WebView clients route navigation. Each test
 * starts a fresh Device, which builds MainActivity, settles it and records its output. req builds
 * a minimal WebResourceRequest that other tests, NetTest among them, reuse to call the clients
 * directly. The cases are the loaded page and registered bridge, a changed signing certificate,
 * load errors, link and popup routing, and the back key.
 */
package ir.solvitec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import ir.solvitec.device.Device;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Device d;

    @Before public void start() throws Exception { d = Device.start(); }

    /**
     * Only the URL, method and main-frame flag vary; headers are null and redirect and gesture are
     * false, so only the three passed values carry information.
     */
    static WebResourceRequest req(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void startLoadsThePageWithTheBridgeAndAsksForNotifications() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(d.act.web).getLastLoadedUrl());
        assertTrue(shadowOf(d.act.web).getJavascriptInterface("AuraBridge") instanceof MainActivity.Bridge);
        // The static sWeb points at the same WebView that carries the bridge.
        assertSame(d.act.web, MainActivity.sWeb);
        // The notification icon resource resolves under the app's package.
        assertEquals(R.drawable.ic_notif, d.act.getResources().getIdentifier("ic_notif", "drawable", "ir.solvitec.app"));
        assertTrue(new String(d.act.getAssets().open("www/index.html").readAllBytes()).contains("__auraCb"));
        // Launch requests the notification permission.
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(d.act).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void aForeignSigningCertificateShowsTheWarningPage() throws Exception {
        // Replaces the package's signatures with one arbitrary certificate before starting a
        // second Device.
        PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ir.solvitec.app");
        pi.signingInfo = new SigningInfo();
        shadowOf(pi.signingInfo).setSignatures(new Signature[]{new Signature("0102")});
        d = Device.start();
        // Then sWeb stays unset, no URL is loaded, and the page comes from loadData instead.
        assertNull(MainActivity.sWeb);
        assertNull(shadowOf(d.act.web).getLastLoadedUrl());
        assertNotNull(shadowOf(d.act.web).getLastLoadData());
    }

    @Test public void onlyAMainFrameLoadErrorShowsTheOfflinePage() throws Exception {
        // An error on a subresource leaves the main page loaded.
        shadowOf(d.act.web).getWebViewClient().onReceivedError(d.act.web, req("https://site.example/x.css", "GET", false), null);
        assertEquals("file:///android_asset/www/index.html", shadowOf(d.act.web).getLastLoadedUrl());
        // An error on the main frame switches to the offline asset.
        shadowOf(d.act.web).getWebViewClient().onReceivedError(d.act.web, req("https://site.example/", "GET", true), null);
        assertEquals("file:///android_asset/www/offline.html", shadowOf(d.act.web).getLastLoadedUrl());
    }

    @Test public void siteAndFileLinksStayInTheWebViewAndAppLinksAndOutsidePagesOpenOutside() throws Exception {
        // link reports kept in WebView when shouldOverrideUrlLoading returns false.
        for (String url : new String[]{"file:///android_asset/www/offline.html", "https://site.example/a", "http://site.example/b"})
            assertEquals("kept in WebView: true\n", d.run("link " + url));
        // The other schemes listed, and pages on another host, go to an ACTION_VIEW activity.
        for (String url : new String[]{"intent://x#Intent;end", "market://details?id=x", "tg://resolve?domain=x", "bale://x", "https://other.example/page"})
            assertEquals("kept in WebView: false\nactivity: android.intent.action.VIEW " + url + " \n", d.run("link " + url));
    }

    @Test public void aPopupOpensOutsideAtMostOnceIn30Seconds() throws Exception {
        // The first popup opens, the second within 30 seconds is dropped, and after wait 30
        // another one opens.
        assertEquals("activity: android.intent.action.VIEW https://x.example/a \n", d.run("popup https://x.example/a"));
        assertEquals("", d.run("popup https://x.example/b"));
        d.run("wait 30");
        assertEquals("activity: android.intent.action.VIEW https://x.example/c \n", d.run("popup https://x.example/c"));
    }

    @Test public void theBackKeyCallsThePage() throws Exception {
        // Back is passed to the page's __auraBack, but only if it is defined.
        assertEquals("page js: window.__auraBack&&window.__auraBack()\n", d.run("back"));
    }
}
