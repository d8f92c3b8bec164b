// Stand-in for the device's WebView engine: Robolectric's WebView shadow, which keeps only the last
// script, plus a record of every script evaluated, so that Device can print them in order. Every
// page load completes (onPageStarted/onPageFinished run on the main looper).
package ir.solvitec.device;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<Object[]> SCRIPTS = new ArrayList<>();
    @RealObject WebView real;

    @Implementation @Override protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (SCRIPTS) { SCRIPTS.add(new Object[]{real, script}); }
    }
}
