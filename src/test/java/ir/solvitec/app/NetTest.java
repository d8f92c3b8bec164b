/*
 * Checks the bridge's network calls against a local HTTP server that is started before each test.
 * Each test drives AuraBridge through Device.run, which invokes the method, lets the app settle
 * and returns the scripts it evaluated, so results are compared as the page callback line that cb
 * builds. The server's single handler picks status, Content-Type and body from the request path,
 * which lets the tests reach redirects, error bodies, images and wrong types. The image-helper
 * tests reach the helper WebView's client and the bridge's imgInfo state directly.
 */
package ir.solvitec.app;

import static ir.solvitec.app.StartTest.req;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import ir.solvitec.device.Device;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    Device d;
    HttpServer server;
    String base;
    /**
     * A fixed 100-byte body served for /img.png; start fills it with i*7 (wrapping as byte), so
     * the expected base64 in the image test is the same every run.
     */
    final byte[] png = new byte[100];

    @Before public void start() throws Exception {
        for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 7);
        // Port 0 lets the OS pick a free port, and base is built from the chosen port after start,
        // so tests never collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // These are the defaults when the path matches no case: status 200, text/plain and
            // body hello, which is what /t, the redirect target of /r, answers.
            String p = ex.getRequestURI().getPath(), type = "text/plain";
            // The request body is read for every path before responding, so /q can echo it.
            byte[] in = ex.getRequestBody().readAllBytes(), body = "hello".getBytes();
            int code = 200;
            switch (p) {
                // /r redirects to /t and /p to /q; the Location is relative, so the client has to
                // resolve it against base.
                case "/r": case "/p": code = 302; ex.getResponseHeaders().add("Location", p.equals("/r") ? "/t" : "/q"); break;
                // Echoes the method, the Content-Type header and the body, so the POST test can
                // see what actually reached /q after the redirect.
                case "/q": body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(in)).getBytes(); break;
                case "/bad": code = 400; body = "bad body".getBytes(); break;
                case "/img.png": type = "image/png"; body = png; break;
                // Ten bytes of image/png, the case that imgGet is expected to reject as tiny.
                case "/tiny.png": type = "image/png"; body = new byte[10]; break;
                // An HTML type for the wrong-type case; the expected ERR:ct:text/html shows that
                // only the part before the semicolon is reported.
                case "/page": type = "text/html; charset=utf-8"; break;
                case "/404": code = 404; break;
            }
            ex.getResponseHeaders().add("Content-Type", type);
            // Every body here is non-empty; a length of 0 would make HttpServer switch to chunked
            // encoding.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each test gets a fresh device, and Device.start clears the recorded scripts and resets
        // PlayerService.inst.
        d = Device.start();
    }

    /**
     * stop(0) closes the server at once, without waiting for open exchanges.
     */
    @After public void stop() { server.stop(0); }

    /**
     * Builds the exact line Device reports for the page callback, with both arguments JSON-quoted:
     * cb("c1", "hello\n") gives page js: window.__auraCb("c1","hello\n") followed by a line break.
     */
    static String cb(String id, String result) { return "page js: window.__auraCb(" + JSONObject.quote(id) + "," + JSONObject.quote(result) + ")\n"; }
    /**
     * The object the activity registered under AuraBridge, so tests can call bridge methods
     * directly, without Device.run's settle and report.
     */
    MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(d.act.web).getJavascriptInterface("AuraBridge"); }

    @Test public void httpGetFollowsARedirectAndAnswersEmptyWhenRefused() throws Exception {
        // The expected result is hello followed by a newline, although the server sends hello
        // alone.
        assertEquals(cb("c1", "hello\n"), d.run("AuraBridge.httpGet(\"" + base + "/r\", \"c1\")"));
        int closed;
        // Opening and closing a server socket yields a port with nothing listening, so the
        // connection is refused; the request must still call back, with an empty result.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertEquals(cb("c2", ""), d.run("AuraBridge.httpGet(\"http://127.0.0.1:" + closed + "/\", \"c2\")"));
    }

    @Test public void httpPostSendsJsonFollowsRedirectsAndAnswersErrorBodies() throws Exception {
        // /p answers 302 to /q, and the expected echo shows that the POST method, a JSON
        // Content-Type with utf-8 charset and the body all reached /q after the redirect.
        assertEquals(cb("p1", "POST application/json; charset=utf-8 {\"a\":1}"), d.run("AuraBridge.httpPost(\"" + base + "/p\", \"{\\\"a\\\":1}\", \"p1\")"));
        // A 400 answer still delivers its body, not an empty string.
        assertEquals(cb("p2", "bad body"), d.run("AuraBridge.httpPost(\"" + base + "/bad\", \"{}\", \"p2\")"));
    }

    @Test public void imgGetAnswersADataUrlOrTheReasonItFailed() throws Exception {
        // On success the result is a data URL carrying the served Content-Type and the bytes in
        // standard base64.
        assertEquals(cb("i1", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)), d.run("AuraBridge.imgGet(\"" + base + "/img.png\", \"i1\")"));
        // Failures come back as ERR: plus a reason: the HTTP status here, then the Content-Type
        // without its parameters, then the byte count of the 10-byte image.
        assertEquals(cb("i2", "ERR:http:404"), d.run("AuraBridge.imgGet(\"" + base + "/404\", \"i2\")"));
        assertEquals(cb("i3", "ERR:ct:text/html"), d.run("AuraBridge.imgGet(\"" + base + "/page\", \"i3\")"));
        assertEquals(cb("i4", "ERR:tiny:10"), d.run("AuraBridge.imgGet(\"" + base + "/tiny.png\", \"i4\")"));
    }

    @Test public void webImgQueuesUntilTheHelperPageHasFinished() throws Exception {
        MainActivity.Bridge b = bridge();
        // After imgWarm the helper page is not yet ready, so the request is queued (pend 1) rather
        // than fetched.
        b.imgWarm();
        b.webImg("https://site.example/a.jpg", "w1");
        assertEquals("{\"ready\":false,\"tries\":0,\"pend\":1,\"cookieLen\":0,\"err\":\"\"}", b.imgInfo());
        // Queues w2 through w151 on top of w1; the assertions below expect 150 to be kept and the
        // 151st to be answered ERR:qfull at once.
        for (int i = 2; i <= 151; i++) b.webImg("https://site.example/a.jpg", "w" + i);
        // wait 0 only runs pending looper work, after which imgInfo reports the helper ready with
        // nothing pending, and the queued requests have become helper scripts.
        String out = d.run("wait 0");
        // The qfull answer is printed first; each queued URL then becomes a fetch with credentials
        // included, run in the helper WebView.
        assertTrue(out.startsWith("page js: window.__auraCb(\"w151\",\"ERR:qfull\")\nhelper js: (function(){try{fetch(\"https:\\/\\/site.example\\/a.jpg\",{credentials:'include'})"));
        assertTrue(out.contains("ImgReturn.done(\"w1\",") && out.contains("ImgReturn.done(\"w150\",") && !out.contains("ImgReturn.done(\"w151\","));
        assertTrue(b.imgInfo().startsWith("{\"ready\":true,\"tries\":0,\"pend\":0,"));
        // The helper hands back an id and a data URL through ImgReturn.done, and the page receives
        // them as the same callback that httpGet uses.
        assertEquals(cb("w1", "data:image/png;base64,AAAA"), d.run("ImgReturn.done(\"w1\", \"data:image/png;base64,AAAA\")"));
    }

    @Test public void aHelperLoadErrorIsRetriedAtMostFourTimes() throws Exception {
        WebViewClient c = shadowOf(d.act.imgHelper).getWebViewClient();
        // After five load errors for the helper URL, the state reports four tries and keeps the
        // last error code and description.
        for (int i = 0; i < 5; i++) c.onReceivedError(d.act.imgHelper, -2, "down", MainActivity.HELP_URL);
        assertEquals("{\"ready\":false,\"tries\":4,\"pend\":0,\"cookieLen\":0,\"err\":\"-2:down\"}", bridge().imgInfo());
        // wait 4 lets the delayed retry run; the helper then loads and the try count resets to 0.
        d.run("wait 4");
        assertTrue(bridge().imgInfo().startsWith("{\"ready\":true,\"tries\":0,"));
    }

    @Test public void onlySiteImageGetsAreInterceptedNatively() {
        WebViewClient c = shadowOf(d.act.web).getWebViewClient();
        // Each request fails one condition for native handling (GET method, site host, image
        // path), so each gets null and the WebView loads it itself.
        assertNull(c.shouldInterceptRequest(d.act.web, req("https://site.example/a.jpg", "POST", true)));
        assertNull(c.shouldInterceptRequest(d.act.web, req("https://other.example/a.jpg", "GET", true)));
        assertNull(c.shouldInterceptRequest(d.act.web, req("https://site.example/a.html", "GET", true)));
    }
}
