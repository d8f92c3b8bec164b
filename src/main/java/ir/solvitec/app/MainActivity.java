/*
 * Hosts one full-screen WebView that runs a bundled HTML app, and gives its JavaScript native
 * services through the Bridge object. Bridge calls do blocking work on a four-thread pool and
 * touch views through runOnUiThread. Asynchronous results go back to the page through js() as
 * window.__auraCb(callbackId, text). Requests to the site host carry the WebView's cookies in one
 * of two ways: HttpURLConnection via open(), or a hidden second WebView that runs fetch() from
 * inside the site origin. Other parts keep an encrypted settings file in shared Documents storage,
 * forward playback commands to PlayerService, post notifications, share text and check the APK
 * signer at startup.
 */
package ir.solvitec.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Some state here is shared between threads. Bridge methods run on WebView's JavaScript thread,
 * pool tasks on worker threads, and WebView callbacks on the UI thread.
 */
public class MainActivity extends Activity {
    /**
     * vaultUri and vaultReadme find files by this display name plus the Documents/SolviTec/
     * relative path. Renaming it leaves earlier saved data behind unread.
     */
    static final String VAULT_NAME = "aura_vault.dat";

    // ═══ مرجع سراسری وب‌ویو اصلی ═══
    public static WebView sWeb;

    /**
     * js() and onBackPressed check this for null because onDestroy clears it while pool tasks may
     * still deliver results.
     */
    WebView web;
    // ═══ AuraProtect: لغو مسیر پنهان ═══
    long lastPopup = 0;
    // ═══ Native Image Helper: دریافت عکس از سایت با کوکی وب‌ویو ═══
    WebView imgHelper;
    /**
     * Wall-clock time of the latest helper start. webImg uses it to treat a helper that is still
     * not ready after 12 seconds as stuck.
     */
    long helperStartedAt = 0;
    /**
     * Set true only when a site page finishes loading in the helper. It is set false at each start
     * and on a load error. While it is false, webImg queues requests instead of running them.
     */
    boolean helperReady = false;
    /**
     * Counts retries scheduled since the last reset. scheduleHelperRetry stops at 4. A successful
     * load, imgWarm and a stuck-helper restart in webImg each reset it to 0.
     */
    int helperTries = 0;
    /**
     * Holds the last helper failure, either "code:description" from a load error or "ex:" plus the
     * exception class name. imgInfo reports it, and a successful load clears it.
     */
    String helperErr = "";
    /**
     * Queued {url, callbackId} pairs waiting for the helper to become ready. Access is
     * synchronized on the list itself because imgInfo reads its size from the bridge thread while
     * the UI thread adds and flushes entries.
     */
    final List<String[]> imgPend = new ArrayList<String[]>();
    /**
     * Runs bridge work that blocks on network or file I/O. onDestroy shuts it down with
     * shutdownNow, so tasks still queued at that moment never run.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(4);

    /**
     * The helper only needs some page on the site origin, so that fetch() with
     * credentials:'include' sends the site's cookies.
     */
    static final String HELP_URL = "https://site.example/?aura=helper";

    /**
     * Sets up the WebView and attaches the request, popup and bridge hooks before anything loads.
     * It then either shows a warning page and stops, or loads the bundled app and starts the image
     * helper.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        sWeb = web;
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets page scripts start audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets some plain-http subresources load inside https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // onCreateWindow below is only called while this is on. With it off, window.open and
        // target links load in the same view.
        s.setSupportMultipleWindows(true);
        s.setLoadsImagesAutomatically(true);
        web.setWebViewClient(new WebViewClient(){
            // Both overloads go through handleUrl: the request form on newer API levels, the
            // string form on older ones. Returning true stops the WebView from loading the URL
            // itself.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req){ return handleUrl(req.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url){ return handleUrl(url); }
            // ═══ لایهٔ شبکه: درخواست‌های تصویر را برای دامنه‌های سایت با کوکی/Referer همان» وب‌ویو می‌خوانیم ═══
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req){
                // Runs on a WebView background thread for subresources. Returning null lets the
                // WebView load the resource itself. Only GET requests to the site host or its
                // subdomains whose path ends in an image extension are refetched through open(),
                // so they carry the fixed UA, the Referer and the WebView cookies. A path ending
                // ".JPG" matches once lowercased. A path like "/img" with an "?id=3" query does
                // not, because the extension test ignores the query.
                try{
                    if(!"GET".equalsIgnoreCase(req.getMethod())) return null;
                    Uri u = req.getUrl();
                    String host = (u.getHost()==null) ? "" : u.getHost();
                    String path = (u.getPath()==null) ? "" : u.getPath().toLowerCase();
                    // The leading dot in the suffix test means a host such as othersite.example is
                    // not counted as a subdomain.
                    boolean ours = host.equals("site.example") || host.endsWith(".site.example");
                    boolean img  = path.endsWith(".jpg")||path.endsWith(".jpeg")||path.endsWith(".png")||path.endsWith(".webp")||path.endsWith(".gif");
                    if(!ours || !img) return null;
                    // فقط پاسخ 200 با نوع تصویر مستقیم به وب‌ویو داده می‌شود
                    HttpURLConnection c = open(u.toString());
                    // For a non-200 status the connection is dropped and null is returned, so the
                    // WebView loads the image normally instead.
                    if(c.getResponseCode()!=200){ c.disconnect(); return null; }
                    String ct = c.getContentType();
                    // The type must start with image or application/octet-stream. An HTML page
                    // served at an image path, for instance, falls back to a normal load.
                    if(ct==null || !(ct.startsWith("image")||ct.startsWith("application/octet-stream"))){ c.disconnect(); return null; }
                    // Only the MIME part before any ';' is passed on, and the stream is handed
                    // over unread so the WebView consumes the body.
                    return new WebResourceResponse(ct.split(";")[0], null, c.getInputStream());
                }catch(Exception e){ return null; }
            }
            // ═══ آفلاین: به‌جای صفحهٔ ارور کروم ═══
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err){
                try{
                    // Subresource failures are ignored so one broken image or script does not
                    // replace the page. A null request is treated as a main-frame failure.
                    if(req!=null && !req.isForMainFrame()) return;
                    v.loadUrl("file:///android_asset/www/offline.html");
                }catch(Exception ignored){}
            }
        });
        // ═══ لغو مسیر پنهان: فقط باز کردن مستقیم لینک‌های بیرونی ═══
        web.setWebChromeClient(new WebChromeClient(){
            // Instead of a real window, the page receives a throwaway probe WebView. The first
            // navigation the probe tries is passed to forwardPopup and is never rendered in the
            // app. Returning true tells WebView that a window was supplied.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message result){
                WebView probe = new WebView(MainActivity.this);
                probe.setWebViewClient(new WebViewClient(){
                    // destroy is posted rather than called directly, because the probe is still
                    // inside its own callback at this point.
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ forwardPopup(r.getUrl().toString()); view.post(v::destroy); return true; }
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String u){ forwardPopup(u); view.post(v::destroy); return true; }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(probe);
                result.sendToTarget();
                return true;
            }
        });
        // Attached before the signature check, so the bridge also exists on the warning page.
        web.addJavascriptInterface(new Bridge(), "AuraBridge");
        // جلوگیری از نمایش منوی کپی متن
        web.setOnLongClickListener(v -> true);
        
        // On a mismatch, inline warning HTML is shown and the method returns before the app page
        // loads, the helper starts or notification permission is requested.
        if (!selfCertOk()) {
    web.loadData("<html dir='rtl'><body style='background:#170d26;color:#fff;font-family:sans-serif;display:flex;height:100vh;align-items:center;justify-content:center;text-align:center;padding:40px;line-height:2'>⚠️<br>این نسخه‌ی اورا موزیک اصلی نیست!<br><small>لطفاً نسخه‌ی رسمی رو از اورا موزیک دریافت کن.</small></body></html>", "text/html; charset=utf-8", "utf-8");

    // Cleared so sWeb never points at a WebView that does not hold the app.
    sWeb = null; return; }
web.loadUrl("file:///android_asset/www/index.html");
        try{ CookieManager.getInstance().setAcceptCookie(true); }catch(Exception e){}
        // Started straight away so the helper is usually ready by the time the page asks for
        // images.
        startImgHelper();
        // ═══ اعلان‌ها: درخواست دسترسی (اندروید ۱۳+) │ لازم برای یادآور و اعلان‌ها ═══
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){ try{ requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 7); }catch(Exception e){} }
    }

    // ═══ Native Image Helper ═══
    // وب‌ویو پنهان روی HELP_URL باز می‌شود؛ هر عکس روی خود
    // دامنه با fetch (کوکی/ورود کاربر سر جای خود) گرفته و فقط دادهٔ باینری
    // (data:image) برمی‌گردد. تلاش مجدد هم داخل
    // همین WebView انجام می‌شود و کوکی را حفظ می‌کند.
    @SuppressWarnings("SetJavaScriptEnabled")
    void startImgHelper(){
        // Posted to the UI thread because WebView may only be used there, while callers include
        // bridge threads and delayed retries. Each call clears helperReady, records the start time
        // and reloads HELP_URL. The view and its clients are built only on the first call.
        runOnUiThread(() -> {
            try{
                helperReady = false;
                helperStartedAt = System.currentTimeMillis();
                if(imgHelper==null){
                    imgHelper = new WebView(MainActivity.this);
                    WebSettings ws = imgHelper.getSettings();
                    ws.setJavaScriptEnabled(true);
                    ws.setDomStorageEnabled(true);
                    ws.setBlockNetworkImage(true);           // جلوگیری از لود عکس‌های خود صفحه
                    // Always allowing mixed content lets the helper page fetch http image URLs.
                    ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    imgHelper.addJavascriptInterface(new Object(){
                        // Called by the injected script on a background thread. It forwards the
                        // callback id and the result, either a data URL or an "ERR:" string, to
                        // the main page. JSONObject.quote makes both valid JS string literals, and
                        // a null result becomes an empty string.
                        @android.webkit.JavascriptInterface public void done(String cb, String res){
                            js("window.__auraCb("+JSONObject.quote(cb)+","+JSONObject.quote(res==null?"":res)+")");
                        }
                    }, "ImgReturn");
                    imgHelper.setWebViewClient(new WebViewClient(){
                        // Readiness only counts for URLs on the https site, so a redirect
                        // elsewhere leaves helperReady false. On success the retry count and error
                        // are reset, then the queue is flushed.
                        @Override public void onPageFinished(WebView v, String url){
                            if(url!=null && url.startsWith("https://site.example")){
                                helperReady = true; helperErr=""; helperTries=0; flushImgQueue();
                            }
                        }
                        @Override public void onReceivedError(WebView v, int code, String desc, String failUrl){
                            // Errors on URLs containing wp-content are ignored. Any other failing
                            // site URL marks the helper not ready and schedules a retry.
                            if(failUrl!=null && failUrl.startsWith("https://site.example") && !failUrl.contains("wp-content")){ helperReady = false; helperErr=code+":"+desc; scheduleHelperRetry(); }
                        }
                        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                            String u = r.getUrl().toString();
                            // Returning true blocks navigation away from the site, which keeps the
                            // helper on the origin whose cookies fetch() needs.
                            return !(u.startsWith("https://site.example") || u.startsWith("http://site.example"));
                        }
                    });
                }
                // Reloads even when the page is already there, which is how a restart re-runs
                // onPageFinished.
                imgHelper.loadUrl(HELP_URL);
            }catch(Exception e){ helperErr="ex:"+e.getClass().getSimpleName(); scheduleHelperRetry(); }
        });
    }

    void scheduleHelperRetry(){
        // The delay grows linearly: with tries 1 to 4 the waits are 4, 8, 12 and 16 seconds. After
        // that nothing more is scheduled until helperTries is reset.
        if(helperTries>=4) return;
        helperTries++;
        // The task checks helperReady again when it fires, so a helper that recovered in the
        // meantime is not reloaded.
        web.postDelayed(() -> { if(!helperReady) startImgHelper(); }, 4000L*helperTries);
    }

    void flushImgQueue(){
        // Sends the queued requests in arrival order and empties the list while holding the lock
        // for the whole pass.
        synchronized(imgPend){
            for(String[] p : imgPend) evalImgFetch(p[0], p[1]);
            imgPend.clear();
        }
    }

    /**
     * Builds one self-contained script that fetch()es the URL with the helper page's cookies and
     * reports back through ImgReturn.done. url and cb are inserted through JSONObject.quote so
     * they become valid string literals. Error bodies give "ERR:http:<status>". Blobs under 80
     * bytes give ERR:tiny. Blobs over 6291456 bytes (6 MiB) give "ERR:big:<size>". Network and
     * script errors are cut to 60 characters. If the helper was never created, nothing is sent and
     * the callback gets no reply.
     */
    void evalImgFetch(String url, String cb){
        if(imgHelper==null) return;
        String u = JSONObject.quote(url), c = JSONObject.quote(cb);
        // نتیجه با ImgReturn.done برمی‌گردد: در موفقیت data URL، در غیر این صورت «ERR:...»
        String js =
            "(function(){try{"+
            "fetch("+u+",{credentials:'include'})"+
            ".then(function(r){if(!r.ok){ImgReturn.done("+c+",'ERR:http:'+r.status);return null;}return r.blob();})"+
            ".then(function(b){if(!b)return;if(b.size<80){ImgReturn.done("+c+",'ERR:tiny');return;}"+
            "if(b.size>6291456){ImgReturn.done("+c+",'ERR:big:'+b.size);return;}"+
            "var fr=new FileReader();fr.onloadend=function(){ImgReturn.done("+c+",String(fr.result||'ERR:read'))};"+
            "fr.onerror=function(){ImgReturn.done("+c+",'ERR:read')};fr.readAsDataURL(b);})"+
            ".catch(function(e){ImgReturn.done("+c+",'ERR:net:'+String(e&&e.message||'x').slice(0,60))});"+
            "}catch(e2){ImgReturn.done("+c+",'ERR:js:'+String(e2&&e2.message||'x').slice(0,60))}})();";
        // Must run on the UI thread, and both callers already do. No result callback is given
        // because the reply arrives through ImgReturn.
        try{ imgHelper.evaluateJavascript(js, null); }catch(Exception ignored){}
    }

    // ═══ خوداعتبارسنجی امضای APK (بارگذاری شروع) — مقایسه با هش گواهی رسمی ═══
    static final String EXPECTED_SIG = "faea9b31fe59b379a748c0f760acefa348ef7962481a78af642f676dc40589a1";
    /**
     * Hashes the first signer certificate with sha256hex and compares it to EXPECTED_SIG. API 28
     * and later read the current APK signers from SigningInfo, older versions the legacy
     * signatures array. Missing signer data or any exception counts as a pass, so false comes only
     * from a successful lookup whose digest differs.
     */
    boolean selfCertOk(){
        try{
            String d;
            if(Build.VERSION.SDK_INT>=28){
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if(pi.signingInfo==null || pi.signingInfo.getApkContentsSigners()==null || pi.signingInfo.getApkContentsSigners().length==0) return true;
                d = sha256hex(pi.signingInfo.getApkContentsSigners()[0].toByteArray());
            }else{
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if(pi.signatures==null || pi.signatures.length==0) return true;
                d = sha256hex(pi.signatures[0].toByteArray());
            }
            return EXPECTED_SIG.equals(d);
        }catch(Exception e){ return true; }
    }
    String sha256hex(byte[] in) throws Exception{
        byte[] h = MessageDigest.getInstance("SHA-256").digest(in);
        StringBuilder sb=new StringBuilder(h.length*2);
        // Each byte becomes two lowercase hex digits, high nibble first. The 0xf mask removes sign
        // extension: byte 0xA3 (-93) gives "a" then "3", and a 32-byte digest gives 64 characters.
        for(byte b:h){ sb.append(Character.forDigit((b>>4)&0xf,16)); sb.append(Character.forDigit(b&0xf,16)); }
        return sb.toString();
    }

    /**
     * Returns false, so the WebView loads the URL, for null, for file: URLs and for http or https
     * URLs on the site host or its subdomains. Other http and https URLs, plus intent:, market:,
     * tg: and bale: URLs, go to the system as ACTION_VIEW and are consumed even when no app
     * handles them. Any other scheme loads in place.
     */
    boolean handleUrl(String url){
        if(url==null) return false;
        String host = Uri.parse(url).getHost();
        if(url.startsWith("file:") || ((url.startsWith("https:") || url.startsWith("http:")) && host!=null && (host.equals("site.example") || host.endsWith(".site.example")))) return false;
        if(url.startsWith("intent:")||url.startsWith("market:")||url.startsWith("tg:")||url.startsWith("bale:")||url.startsWith("https:")||url.startsWith("http:")){
            try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }catch(Exception e){}
            return true;
        }
        return false;
    }
    // ═══ AuraProtect: لینک‌های پنهان را مستقیم در مرورگر/برنامه باز کن (کوکی ندارند) ═══
    void forwardPopup(String url){
        // Uptime is monotonic, so changing the clock does not affect the window. A popup at 100000
        // ms followed by one at 120000 ms drops the second, and dropped popups are not queued.
        long n = SystemClock.uptimeMillis();
        if(n - lastPopup < 30000) return;     // ضد‌لرزش: حداکثر هر ۳۰ث یکبار باز شود
        lastPopup = n;
        try{
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is added because the probe's callbacks are not tied to this activity's
            // task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }catch(Exception e){}
    }

    @Override public void onBackPressed(){
        // Back goes to the page's window.__auraBack if it defines one, and nothing happens
        // otherwise. While the main WebView exists, back never closes the activity; the page
        // leaves through exitApp.
        if(web != null) web.evaluateJavascript("window.__auraBack&&window.__auraBack()", null);
        else super.onBackPressed();
    }

    // ═══ پاکسازی اطمینان‌بخش: جلوگیری از نشت کانتکست مرکزی + توقف هلپر ═══
    @Override protected void onDestroy(){
        // Cleared first so no reader picks up a WebView that is being destroyed.
        sWeb = null;
        if(web!=null){ try{ web.destroy(); }catch(Exception e){} web=null; }
        if(imgHelper!=null){ try{ imgHelper.destroy(); }catch(Exception e){} imgHelper=null; }
        // Interrupts running tasks. Results they still deliver reach js(), find web null and are
        // dropped.
        pool.shutdownNow();
        super.onDestroy();
    }

    // ═══ اجرای جاوااسکریپت روی وب‌ویو اصلی در نخ UI ═══

    void js(final String s){
        // evaluateJavascript must run on the UI thread, but callers include pool threads and
        // bridge threads. web is re-checked inside the posted task because onDestroy may have
        // cleared it by then.
        runOnUiThread(() -> { if(web != null) try{ web.evaluateJavascript(s, null); }catch(Exception e){} });
    }

    // ═══ AuraVault: فضای عمومی + رمزگذاری ۲۵۶ بیت با کلید دستگاه ═══
    // زیر اندروید ۱۰ مجوز حافظه لازم است؛ اگر داده نشده باشد درخواست می‌شود و false برمی‌گردد.
    boolean vaultPermOk(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;   // scoped storage: MediaStore خودش بدون مجوز کار می‌کند
        if(checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) return true;
        // Below Android 10 with write access missing, asks for both storage permissions with
        // request code 77 and returns false. The current save or read is skipped and not repeated
        // after the user answers.
        try{ requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE"}, 77); }catch(Exception e){}
        return false;
    }

    File vaultDirFile(){
        // Used only below Android 10, where direct File access to shared Documents applies. The
        // mkdirs result is not checked, so a failure shows up later as a failed write.
        File d = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "SolviTec");
        if(!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Below Android 10 it returns a file: Uri in that folder, creating an empty file when create
     * is true and returning null when the file is absent and create is false. From Android 10 it
     * looks up the MediaStore row by name and relative path, inserting one only when none exists
     * and create is true. Null means not found or the insert failed.
     */
    Uri vaultUri(boolean create){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            File f = new File(vaultDirFile(), VAULT_NAME);
            if(!f.exists() && !create) return null;
            try{ if(create && !f.exists()) f.createNewFile(); }catch(Exception ignored){}
            return Uri.fromFile(f);
        }
        // اندروید ۱۰+: فقط فایل‌هایی که خود برنامه ساخته در دسترس‌اند — همین کافی است
        Uri collection = MediaStore.Files.getContentUri("external");
        // The relative path is stored with a trailing slash, so the selection must use exactly
        // "Documents/SolviTec/" to match.
        Cursor c = getContentResolver().query(collection, new String[]{ MediaStore.Files.FileColumns._ID },
            MediaStore.Files.FileColumns.DISPLAY_NAME + "=? AND " + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?",
            new String[]{ VAULT_NAME, "Documents/SolviTec/" }, null);
        Uri found = null;
        if(c != null){
            // Only the first matching row is used.
            if(c.moveToFirst()) found = ContentUris.withAppendedId(collection, c.getLong(0));
            c.close();
        }
        if(found == null && create){
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, VAULT_NAME);
            cv.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/octet-stream");
            cv.put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Documents/SolviTec/");
            try{ found = getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv); }catch(Exception ignored){}
        }
        return found;
    }

    /**
     * The key is the SHA-256 of ANDROID_ID plus "|auravault", giving 32 bytes, so AES-256. Output
     * is a random 12-byte IV followed by the GCM ciphertext with its 16-byte tag, so a 10-byte
     * payload encrypts to 12+10+16 = 38 bytes. Data written under a different ANDROID_ID fails the
     * tag check and doFinal throws.
     */
    byte[] vaultCrypt(byte[] in, boolean encrypt) throws Exception{
        // کلید از شناسهٔ نصب دستگاه: روی این گوشی کار می‌کند؛ رمز بیرونی نیست و لازم نیست کاربر بیاد تایپ کنه
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] key = MessageDigest.getInstance("SHA-256").digest((id + "|auravault").getBytes("UTF-8"));
        SecretKeySpec sk = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[12];
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        if(encrypt){
            // A fresh random IV each time, as GCM needs a new IV for every encryption under the
            // same key.
            new SecureRandom().nextBytes(iv);
            ci.init(Cipher.ENCRYPT_MODE, sk, new GCMParameterSpec(128, iv));
            byte[] ct = ci.doFinal(in);
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv,0,out,0,iv.length);
            System.arraycopy(ct,0,out,iv.length,ct.length);
            return out;
        }else{
            // At least one byte must follow the IV; anything shorter decrypts to an empty array.
            if(in.length < 13) return new byte[0];
            System.arraycopy(in,0,iv,0,12);
            byte[] ct = new byte[in.length-12]; System.arraycopy(in,12,ct,0,ct.length);
            ci.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, iv));
            return ci.doFinal(ct);
        }
    }
    // توضیح پوشه، همیشه متن ساده، تا کاربر اگر دستی پیداش کرد بدونه برای چیه
    void vaultReadme(){
        try{
            byte[] b = "🎵 این پوشه رو اپلیکیشن «اورا موزیک» ساخته — نگران نباش، هک نشدی! 😊\n\nفایل aura_vault.dat «حافظه‌ی رمزگذاری‌شده» اپته: سلیقه و آمار خودت (آهنگ‌های لایک‌شده، پلی‌لیست‌ها، دستاوردها، تنظیمات و سطح شنوندگی) تا اگه اپ رو دوباره نصب کردی، همه‌چیز برگرده.\n\n• هیچ عکس، شماره تماس، مخاطب یا فایل شخصی‌ای اینجا نیست\n• محتواش رمزگذاری شده و جز خودِ اپ هیچ‌کس نمی‌تونه بخوندش\n• اگه خواستی می‌تونی پاکش کنی (فقط آمار و تنظیمات اپ از نو شروع می‌شه)\n\nبا 💜 اورا موزیک — https://site.example\n".getBytes("UTF-8");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                ContentResolver cr = getContentResolver();
                Uri collection = MediaStore.Files.getContentUri("external");
                boolean exists = false;
                Cursor c = cr.query(collection, new String[]{ MediaStore.Files.FileColumns._ID },
                    MediaStore.Files.FileColumns.DISPLAY_NAME + "=? AND " + MediaStore.Files.FileColumns.RELATIVE_PATH + "=?",
                    new String[]{ "خواندنی-اورا.txt", "Documents/SolviTec/" }, null);
                if(c != null){ exists = c.moveToFirst(); c.close(); }
                if(exists) return;
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, "خواندنی-اورا.txt");
                cv.put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain");
                cv.put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Documents/SolviTec/");
                Uri u = getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv);
                if(u == null) return;
                OutputStream os = getContentResolver().openOutputStream(u, "w");
                if(os == null) return;
                os.write(b); os.close();
            }else{
                File f = new File(vaultDirFile(), "خواندنی-اورا.txt");
                if(f.exists()) return;
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
                fos.write(b); fos.close();
            }
        }catch(Exception e){}
    }

    /**
     * Methods here run on WebView's JavaScript thread, not the UI thread. View work therefore goes
     * through runOnUiThread or js(), and blocking I/O goes to the pool. The cb string is returned
     * unchanged as the first argument of window.__auraCb.
     */
    class Bridge {
        // فچ HTTP داخل پس‌زمینه + برگردوندن متن به جاوااسکریپت
        @android.webkit.JavascriptInterface
        public void httpGet(final String url, final String cb){
            pool.execute(() -> {
                // httpText returns an empty string on any failure, so the page cannot tell an
                // error from an empty body.
                final String body = httpText(url);
                js("window.__auraCb("+JSONObject.quote(cb)+","+JSONObject.quote(body)+")");
            });
        }
        @android.webkit.JavascriptInterface
        public void webImg(final String url, final String cb){
            // With the helper ready, the fetch runs at once. Otherwise up to 150 requests queue
            // and later ones get ERR:qfull. The helper is restarted with a fresh retry budget when
            // it was never created or is still not ready 12 s after its last start. With a start
            // at 0, a request at 13000 ms restarts it, while one at 5000 ms just waits.
            runOnUiThread(() -> {
                try{
                    if(helperReady && imgHelper!=null){ evalImgFetch(url, cb); return; }
                    synchronized(imgPend){
                        if(imgPend.size()<150) imgPend.add(new String[]{url, cb});
                        else js("window.__auraCb("+JSONObject.quote(cb)+",\"ERR:qfull\")");
                    }
                    if(imgHelper==null || (!helperReady && System.currentTimeMillis()-helperStartedAt>12000)){
                        helperTries=0; startImgHelper();
                    }
                }catch(Exception e){ js("window.__auraCb("+JSONObject.quote(cb)+",\"ERR:ui\")"); }
            });
        }

        // ═══ وضعیت هلپر عکس: آماده بودن، تعداد تلاش، صف و طول کوکی سایت ═══
        @android.webkit.JavascriptInterface
        public String imgInfo(){
            // The size is read under the lock shared with webImg and flushImgQueue.
            int pend; synchronized(imgPend){ pend=imgPend.size(); }
            String cookie=""; try{ cookie = CookieManager.getInstance().getCookie("https://site.example"); }catch(Exception ignored){}
            // JSON is built by hand: booleans and ints are inserted raw and err is quoted.
            // cookieLen is the length of the site's cookie header, 0 when there is none, for
            // example {"ready":true,"tries":0,"pend":0,"cookieLen":212,"err":""}.
            return "{\"ready\":"+helperReady+",\"tries\":"+helperTries+",\"pend\":"+pend+",\"cookieLen\":"+(cookie==null?0:cookie.length())+",\"err\":"+JSONObject.quote(helperErr==null?"":helperErr)+"}";
        }
        // گرم کردن مجدد هلپر
        @android.webkit.JavascriptInterface
        public void imgWarm(){ helperTries=0; startImgHelper(); }
        // — AuraVault: ذخیره/بازیابی آمار و سلیقهٔ کاربر در فضای عمومی، رمزگذاری‌شده —
        @android.webkit.JavascriptInterface
        public void vaultSave(final String payload){
            // Steps run in order: permission, locate or create the file, open it, encrypt the
            // UTF-8 payload, write it as Base64 without line breaks, then the readme. Any failure
            // drops the save without telling the page.
            pool.execute(() -> {
                try{
                    if(!vaultPermOk()) return;
                    Uri uri = vaultUri(true);
                    if(uri == null) return;
                    // "wt" truncates the file, so a shorter save leaves no tail of older data to
                    // break Base64 decoding or the GCM check.
                    OutputStream os = getContentResolver().openOutputStream(uri, "wt");
                    if(os == null) return;
                    byte[] enc = vaultCrypt(payload.getBytes("UTF-8"), true);
                    os.write(android.util.Base64.encode(enc, android.util.Base64.NO_WRAP));
                    os.close();
                    vaultReadme();
                }catch(Exception ignored){}
            });
        }
        @android.webkit.JavascriptInterface
        public void vaultGet(final String callbackId){
            // Calls back once with the decrypted text. The text is empty when permission is
            // missing, no file exists, the file is empty, or decoding or decryption fails.
            pool.execute(() -> {
                String out = "";
                try{
                    if(vaultPermOk()){
                        Uri uri = vaultUri(false);
                        if(uri != null){
                            InputStream is = getContentResolver().openInputStream(uri);
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            byte[] buf = new byte[8192]; int n;
                            while((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                            is.close();
                            byte[] b64 = baos.toByteArray();
                            if(b64.length > 0){
                                // DEFAULT decoding also accepts the unwrapped form that vaultSave
                                // writes.
                                byte[] plain = vaultCrypt(android.util.Base64.decode(b64, android.util.Base64.DEFAULT), false);
                                out = new String(plain, "UTF-8");
                            }
                        }
                    }
                }catch(Exception e){ out = ""; }
                js("window.__auraCb("+JSONObject.quote(callbackId)+","+JSONObject.quote(out)+")");
            });
        }
        // دریافت مستقیم عکس با HTTP در پس‌زمینه
        @android.webkit.JavascriptInterface
        public void imgGet(final String url, final String cb){
            pool.execute(() -> {
                // A direct path that skips the helper. The result has the same data-URL-or-"ERR:"
                // form.
                final String body = httpImage(url);
                js("window.__auraCb("+JSONObject.quote(cb)+","+JSONObject.quote(body)+")");
            });
        }
        // ═══ POST در پس‌زمینه + برگردوندن پاسخ به جاوااسکریپت ═══
        @android.webkit.JavascriptInterface
        public void httpPost(final String url, final String body, final String cb){
            pool.execute(() -> {
                // Status codes are not passed on; the page gets only the body text, or an empty
                // string on failure.
                final String out = httpPostText(url, body);
                js("window.__auraCb("+JSONObject.quote(cb)+","+JSONObject.quote(out)+")");
            });
        }
        // ═══ فرمان‌های پخش بومی به PlayerService ═══
        @android.webkit.JavascriptInterface
        public void nSelect(final String json){
            // Missing fields become "" or 0 through opt*, and malformed JSON is dropped silently.
            // It goes through plain startService, not a foreground start.
            try{
                JSONObject j = new JSONObject(json);
                startPlayerServicePlain(svc(PlayerService.A_SELECT)
                    .putExtra("request", j.optString("request"))
                    .putExtra("epoch", j.optLong("epoch", 0L))
                    .putExtra("id", j.optString("id"))
                    .putExtra("title", j.optString("title"))
                    .putExtra("artist", j.optString("artist"))
                    .putExtra("art", j.optString("art")));
            }catch(Exception ignored){}
        }

        @android.webkit.JavascriptInterface
        public void nAbort(final String request, final long epoch){
            // A null request is sent as an empty string.
            try{ startPlayerServicePlain(svc(PlayerService.A_ABORT).putExtra("request", request==null?"":request).putExtra("epoch", epoch)); }
            catch(Exception ignored){}
        }

        @android.webkit.JavascriptInterface
        public void nPlay(final String json){
            try{
                JSONObject j = new JSONObject(json);
                // Unlike nSelect and nAbort, this uses startPlayerService, so on Android 8+ it is
                // a foreground-service start. seek defaults to 0.
                startPlayerService(svc(PlayerService.A_PLAY)
                    .putExtra("url", j.optString("url"))
                    .putExtra("title", j.optString("title"))
                    .putExtra("artist", j.optString("artist"))
                    .putExtra("art", j.optString("art"))
                    .putExtra("id", j.optString("id"))
                    .putExtra("genre", j.optString("genre"))
                    .putExtra("request", j.optString("request"))
                    .putExtra("epoch", j.optLong("epoch", 0L))
                    .putExtra("seek", j.optInt("seek", 0)));
            }catch(Exception ignored){}
        }
        @android.webkit.JavascriptInterface
        public void nSetNext(final String json){
            try{
                JSONObject j = new JSONObject(json);
                // Same fields as nPlay, with for_id in place of seek.
                startPlayerService(svc(PlayerService.A_SET_NEXT)
                    .putExtra("url", j.optString("url"))
                    .putExtra("title", j.optString("title"))
                    .putExtra("artist", j.optString("artist"))
                    .putExtra("art", j.optString("art"))
                    .putExtra("id", j.optString("id"))
                    .putExtra("genre", j.optString("genre"))
                    .putExtra("request", j.optString("request"))
                    .putExtra("epoch", j.optLong("epoch", 0L))
                    .putExtra("for_id", j.optString("for_id")));
            }catch(Exception ignored){}
        }
        // آمار بومی پخش؛ اگر سرویس نباشد «{}»
        @android.webkit.JavascriptInterface
        public String nStatsDrain(){
            // Reads PlayerService's static instance and returns "{}" when it is null or the call
            // throws.
            try{ return PlayerService.inst!=null ? PlayerService.inst.drainNativeStats() : "{}"; }
            catch(Exception e){ return "{}"; }
        }

        /**
         * Sent as a foreground-service start, like the other control calls on this line group.
         */
        @android.webkit.JavascriptInterface public void nPause(){ startPlayerService(svc(PlayerService.A_PAUSE)); }
        @android.webkit.JavascriptInterface public void nResume(){ startPlayerService(svc(PlayerService.A_RESUME)); }
        /**
         * The position goes in the "sec" extra.
         */
        @android.webkit.JavascriptInterface public void nSeek(int s){ startPlayerService(svc(PlayerService.A_SEEK).putExtra("sec", s)); }
        /**
         * 0 when the service instance is absent; nDur below does the same.
         */
        @android.webkit.JavascriptInterface public int nPos(){ return PlayerService.inst!=null ? PlayerService.inst.getPosSec() : 0; }
        @android.webkit.JavascriptInterface public int nDur(){ return PlayerService.inst!=null ? PlayerService.inst.getDurSec() : 0; }
        @android.webkit.JavascriptInterface public boolean nPlaying(){ return PlayerService.inst!=null && PlayerService.inst.isPlayingRaw(); }
        // وضعیت فعلی پخش؛ اگر سرویس یا آدرسی در کار نباشد null
        @android.webkit.JavascriptInterface public String nState(){
            // Null reaches JavaScript as null when there is no service instance or its curUrl is
            // empty.
            if(PlayerService.inst==null || PlayerService.inst.curUrl.isEmpty()) return null;
            return PlayerService.inst.stateJson();
        }
        @android.webkit.JavascriptInterface
        public void mediaUpdate(String t, String a, String c, int paused, int dur, int pos, String request, long epoch){
            // The flag is inverted and sent as a string: paused 0 sends playing "1", and any other
            // value sends "0". Null strings become empty.
            try{ startPlayerService(svc(PlayerService.A_META)
                .putExtra("title", t==null?"":t)
                .putExtra("artist", a==null?"":a)
                .putExtra("art", c==null?"":c)
                .putExtra("playing", paused==0 ? "1" : "0")
                .putExtra("dur", dur)
                .putExtra("pos", pos)
                .putExtra("request", request==null?"":request)
                .putExtra("epoch", epoch)); }catch(Exception ignored){}
        }
        /**
         * Explicit intent to PlayerService carrying the given action.
         */
        Intent svc(String action){ return new Intent(MainActivity.this, PlayerService.class).setAction(action); }
        void startPlayerService(Intent i){
            try{
                // On Android 8+ the platform requires a service started this way to call
                // startForeground within a few seconds. Start failures are swallowed.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) startForegroundService(i);
                else startService(i);
            }catch(Exception ignored){}
        }
        void startPlayerServicePlain(Intent i){
            try{
                // فقط وظایف کنترلی کوتاه؛ startService فرآیند را foreground/sticky نمی‌کند.
                startService(i);
            }catch(Exception ignored){}
        }

        // ═══ هشدار/یادآور/اعلان (بک‌اند) — روی کانال‌های ساخته‌شده در NotifCenter ═══
        // یادآور روزانه
        @android.webkit.JavascriptInterface
        public void notifDailySet(int on, int hour, int min, String title, String body){
            // on==1 turns the reminder on and any other value turns it off. Hour and minute are
            // passed through unchecked.
            try{ NotifCenter.setDaily(MainActivity.this, on==1, hour, min, title, body); }catch(Exception ignored){}
        }
        // یادآور بازگشت
        @android.webkit.JavascriptInterface
        public void notifBackSet(int on, int days, String title, String body){
            // Same on/off rule as notifDailySet; days is passed through unchanged.
            try{ NotifCenter.setBack(MainActivity.this, on==1, days, title, body); }catch(Exception ignored){}
        }
        // اعلان فوری
        @android.webkit.JavascriptInterface
        public void notifNow(String channel, String title, String body, String url){
            // A null channel falls back to NotifCenter.CH_NEWS.
            try{ NotifCenter.postNow(MainActivity.this, channel==null?NotifCenter.CH_NEWS:channel, title, body, url, 620); }catch(Exception ignored){}
        }
        @android.webkit.JavascriptInterface
        public boolean notifGranted(){
            // Below Android 13 there is no runtime notification permission, so true is returned,
            // as it is on any exception.
            try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) return checkSelfPermission("android.permission.POST_NOTIFICATIONS")==PackageManager.PERMISSION_GRANTED; }catch(Exception e){}
            return true;
        }
        @android.webkit.JavascriptInterface
        public void notifAsk(){
            // Request code 8, separate from the 7 used in onCreate.
            try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8); }catch(Exception ignored){}
        }
        @android.webkit.JavascriptInterface
        public void openExternal(String url){
            try{
                // The intent is built on the bridge thread and started on the UI thread. Any
                // scheme is accepted, and failures are swallowed.
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                runOnUiThread(() -> { try{ startActivity(i); }catch(Exception e){} });
            }catch(Exception e){}
        }
        // ═══ اشتراک‌گذاری مستقیم با برنامهٔ انتخاب‌شده (مثلاً تلگرام)؛ اگر نشد، انتخابگر
        //     سیستم باز می‌شود و در صورت وجود بسته، نتیجهٔ false به صفحه اطلاع داده می‌شود. ═══
        @android.webkit.JavascriptInterface
        public void shareTo(String pkg, String text){
            // The named package is tried first. If that throws, for example because the app is not
            // installed, the package is cleared and the system chooser opens. __shareResult(false)
            // is called only when a package was named and failed; success is not reported.
            runOnUiThread(() -> {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, text);
                boolean ok = false;
                if(pkg!=null && !pkg.isEmpty()){
                    it.setPackage(pkg);
                    try{ startActivity(it); ok=true; }catch(Exception e){ it.setPackage(null); }
                }
                if(!ok){
                    try{ startActivity(Intent.createChooser(it, "اشتراک‌گذاری با...")); }catch(Exception e){}
                    if(pkg!=null && !pkg.isEmpty()) web.evaluateJavascript("window.__shareResult&&window.__shareResult(false)", null);
                }
            });
        }
        // کپی متن در کلیپ‌بورد
        @android.webkit.JavascriptInterface
        public void copyText(String text){
            try{
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label "aura" is only a description; the copied text is what other apps
                // read.
                cm.setPrimaryClip(ClipData.newPlainText("aura", text));
            }catch(Exception e){}
        }
        // بستن اکتیویتی اصلی
        @android.webkit.JavascriptInterface
        public void exitApp(){
            // finish must run on the UI thread and leads to onDestroy, which tears down both
            // WebViews and the pool.
            runOnUiThread(() -> MainActivity.this.finish());
        }
    }

    /**
     * Fixed mobile browser user agent sent on every native request made through open() and
     * httpPostText.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36";
    static final String REFERER = "https://site.example/";

    String httpText(String url){
        InputStream is = null;
        try{
            // A non-2xx status makes getInputStream throw, which yields an empty string.
            HttpURLConnection c = open(url);
            is = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            // Lines are rejoined with '\n', so the result always ends in a newline when the body
            // is not empty.
            while((line=br.readLine())!=null){ sb.append(line).append('\n'); }
            return sb.toString();
        }catch(Exception e){ return ""; }
        finally{ closeQuietly(is); }
    }

    // ═══ POST JSON → خروجی خام ═══
    // همان تنظیمات open(): کوکی وب‌ویو، UA، Referer و دنبال کردن ریدایرکت تا ۵ بار.
    String httpPostText(String url, String json){
        InputStream is = null;
        try{
            // A manual loop of at most five hops re-sends the same POST body to each Location. A
            // redirect without Location, or five redirects in a row, gives an empty string.
            String cur = PlayerService.fixUrl(url);
            for(int i=0;i<5;i++){
                HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(15000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", UA);
                c.setRequestProperty("Referer", REFERER);
                c.setRequestProperty("Accept", "application/json");
                try{
                    // Cookies are looked up for each hop's URL, so every host gets its own
                    // cookies.
                    String ck = CookieManager.getInstance().getCookie(cur);
                    if(ck!=null) c.setRequestProperty("Cookie", ck);
                }catch(Exception ignored){}
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/json; charset=utf-8");
                byte[] body = (json==null ? "" : json).getBytes("UTF-8");
                OutputStream os = c.getOutputStream(); os.write(body); os.flush(); os.close();
                int code = c.getResponseCode();
                if(code>=300 && code<400){
                    String loc = c.getHeaderField("Location");
                    try{ c.disconnect(); }catch(Exception ignored){}
                    if(loc==null) break;
                    // Location is resolved against the current URL, so "/api/v2" from a URL with
                    // path /api/v1 keeps the scheme and host and replaces the path.
                    cur = new URL(new URL(cur), loc).toString();
                    continue;
                }
                is = (code>=400) ? c.getErrorStream() : c.getInputStream();
                if(is==null){ try{ c.disconnect(); }catch(Exception ignored){} break; }
                BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                StringBuilder sb = new StringBuilder(); String line;
                while((line=br.readLine())!=null) sb.append(line);
                try{ c.disconnect(); }catch(Exception ignored){}
                return sb.toString();
            }
            return "";
        }catch(Exception e){ return ""; }
        finally{ closeQuietly(is); }
    }

    // ═══ دریافت مستقیم تصویر با open() و برگرداندن آن به‌صورت data:image/...;base64 یا «ERR:...» ═══
    String httpImage(String url){
        // Status is checked before content type, and a missing type is assumed to be image/jpeg.
        // The whole body is buffered before the size limits apply, and the upper limit of 6000000
        // bytes is slightly below the helper's 6291456.
        InputStream is = null;
        try{
            HttpURLConnection c = open(url);
            int code = c.getResponseCode();
            String ct = c.getContentType();
            if(code!=200) return "ERR:http:"+code;
            if(ct==null) ct="image/jpeg";
            if(!(ct.startsWith("image") || ct.startsWith("application/octet-stream"))) return "ERR:ct:"+ct.split(";")[0];
            is = c.getInputStream();
            java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
            byte[] buf=new byte[16384]; int n;
            while((n=is.read(buf))!=-1) baos.write(buf,0,n);
            if(baos.size()<80) return "ERR:tiny:"+baos.size();
            if(baos.size()>6000000) return "ERR:big:"+baos.size();
            return "data:"+ct.split(";")[0]+";base64,"+android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
        }catch(Exception e){ String m=e.getMessage(); return "ERR:net:"+e.getClass().getSimpleName()+(m==null?"":":"+m.replaceAll("[\\s'\"\\\\]+","_")); }
        finally{ closeQuietly(is); }
    }

    /**
     * Automatic redirects are off, and each hop is followed by hand for up to five responses, so
     * every hop gets the UA, Referer and that URL's cookies. It throws on a redirect with no
     * Location or when all five responses are redirects. The returned connection has already sent
     * the request and has its status, and the caller must read or disconnect it.
     */
    HttpURLConnection open(String url) throws Exception{
        String cur = PlayerService.fixUrl(url);
        for(int i=0;i<5;i++){
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Referer", REFERER);
            c.setRequestProperty("Accept", "*/*");
            // همون کوکی‌های وب‌ویو (ورود کاربر) روی درخواست فچ/پخش داخل‌برنامه هم می‌نشیند
            try{
                String ck = CookieManager.getInstance().getCookie(cur);
                if(ck!=null) c.setRequestProperty("Cookie", ck);
            }catch(Exception ignored){}
            int code = c.getResponseCode();
            if(code>=300 && code<400){
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if(loc==null) throw new Exception("redirect");
                cur = new URL(new URL(cur), loc).toString(); continue;
            }
            return c;
        }
        throw new Exception("too many redirects");
    }

    /**
     * Close failures are ignored so they cannot replace the result a caller is returning.
     */
    void closeQuietly(InputStream is){ try{ if(is!=null) is.close(); }catch(Exception e){} }
}
