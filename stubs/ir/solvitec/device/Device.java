// Stand-in for the device and for the page's JavaScript engine (the start command; see README).
// Runs the app in Robolectric as MainActivity from its own manifest, then reads standard input a
// line at a time: AuraBridge.NAME(ARGS) or ImgReturn.NAME(ARGS), ARGS as comma-separated JSON
// values, calls that method on the object the app registered under that name; the device verbs
// are link URL, popup URL, back, media URL SECONDS, wait SECONDS and boot. After each line it runs
// the app until it rests, then prints the scripts evaluated, the activities started, the
// notifications posted and the alarms armed.
package ir.solvitec.device;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import ir.solvitec.app.MainActivity;
import ir.solvitec.app.PlayerService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Device.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void console() throws Exception {
        Device d = start();
        System.out.print(d.started);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) System.out.print("> " + line + "\n" + d.run(line));
    }

    static final long HOUR = 3_600_000L;
    public long noon; // the device's clock at the start
    long waited; // seconds the device's clock has moved on since noon
    public MainActivity act;
    public String started; // what the start printed
    public ServiceController<PlayerService> service;
    final Application app = RuntimeEnvironment.getApplication();
    final StringBuilder out = new StringBuilder();
    final Map<Integer, String> shown = new HashMap<>();
    final Set<Object> armed = new HashSet<>();

    public static Device start() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        PlayerService.inst = null;
        ShadowAlarmManager.setAutoSchedule(true);
        // The device's clock starts at the host's time, in a zone where it is noon: the app reads
        // its clock through SystemClock's stand-in and its calendar through the JDK, and the two
        // agree while waits stay within that day.
        long now = System.currentTimeMillis();
        Device d = new Device();
        d.noon = now;
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "Device"));
        SystemClock.setCurrentTimeMillis(now);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        d.act = Robolectric.buildActivity(MainActivity.class).setup().get();
        d.settle();
        d.started = d.report();
        return d;
    }

    /** Runs one input line, lets the app rest, and answers what it printed. */
    public String run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "link": out.append("kept in WebView: ").append(!client().shouldOverrideUrlLoading(web(), w[1])).append('\n'); break;
            case "popup": popup(w[1]); break;
            case "back": act.onBackPressed(); break;
            case "media": ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(w[1]), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(w[2]) * 1000, 0)); break;
            case "wait":
                long n = Long.parseLong(w[1]);
                if ((waited += n) > 11 * 3600) { waited -= n; out.append("wait: the device's day ends 11 hours after noon\n"); break; }
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n)); break;
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            default: call(line.trim());
        }
        settle();
        return report();
    }

    WebView web() throws Exception { return (WebView) field("web"); }
    android.webkit.WebViewClient client() throws Exception { return shadowOf(web()).getWebViewClient(); }
    Object field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(act);
    }

    void popup(String url) throws Exception {
        WebView.WebViewTransport t = web().new WebViewTransport();
        Message m = Message.obtain(new Handler(getMainLooper()), 0, t);
        shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, true, m);
        shadowOf(t.getWebView()).getWebViewClient().shouldOverrideUrlLoading(t.getWebView(), url);
    }

    void call(String line) throws Exception {
        int dot = line.indexOf('.'), open = line.indexOf('(');
        String target = line.substring(0, dot), name = line.substring(dot + 1, open);
        JSONArray a = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        WebView view = (WebView) field(target.equals("ImgReturn") ? "imgHelper" : "web");
        Object o = shadowOf(view).getJavascriptInterface(target);
        for (Method m : o.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != a.length()) continue;
            Object[] v = new Object[a.length()];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < v.length; i++)
                v[i] = a.isNull(i) ? null : t[i] == int.class ? a.getInt(i) : t[i] == long.class ? a.getLong(i)
                        : t[i] == boolean.class ? a.getBoolean(i) : a.get(i).toString();
            m.setAccessible(true);
            Object r = m.invoke(o, v);
            if (m.getReturnType() != void.class) out.append("= ").append(r).append('\n');
            return;
        }
        out.append("no such method: ").append(line).append('\n');
    }

    /** Runs the main looper, the bridge's background pool and the started services until all rest. */
    public void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field("pool");
        long end = System.nanoTime() + 60_000_000_000L;
        // A task just handed to the pool may not show as active yet: rest means three quiet rounds.
        for (int quiet = 0; quiet < 3 && System.nanoTime() < end; Thread.sleep(2)) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            shadowOf(getMainLooper()).idle();
            busy |= deliverServices();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    boolean deliverServices() {
        boolean any = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
            if (service == null) service = Robolectric.buildService(PlayerService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; any = true; }
        return any;
    }

    /** What happened since the last report: scripts, started activities, notifications and alarms. */
    public String report() throws Exception {
        WebView page = web();
        synchronized (RecordingWebView.SCRIPTS) {
            for (Object[] s : RecordingWebView.SCRIPTS)
                out.append(s[0] == page ? "page js: " : "helper js: ").append(s[1]).append('\n');
            RecordingWebView.SCRIPTS.clear();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            out.append("activity: ").append(i.getAction()).append(' ').append(i.getData()).append(' ')
               .append(i.getPackage() != null ? i.getPackage() : i.getComponent() != null ? i.getComponent().getClassName() : "")
               .append(i.getExtras() != null ? " " + i.getExtras() : "").append('\n');
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            Notification n = s.getNotification();
            String text = s.getId() + " on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.actions == null ? "" : " [" + n.actions.length + " actions]");
            if (!text.equals(shown.put(s.getId(), text))) out.append("notification ").append(text).append('\n');
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (armed.add(a)) out.append("alarm at ").append(new Date(a.getTriggerAtMs())).append(' ')
                    .append(shadowOf(a.operation).getSavedIntent().getExtras()).append('\n');
        String s = out.toString();
        out.setLength(0);
        return s;
    }
}
