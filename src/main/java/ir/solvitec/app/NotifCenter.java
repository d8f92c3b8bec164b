/*
 * Schedules and posts the app's notifications, keeping every setting in one private preferences
 * file that BootReceiver also reads. setDaily and setBack store the user's choices and then arm or
 * cancel an AlarmManager alarm. alarm packs the channel, texts, link and request code into a
 * broadcast PendingIntent for NotifReceiver, which later calls postNow. For the daily request
 * code, NotifReceiver also calls armDaily again, which is how the daily chain continues from one
 * day to the next.
 */
package ir.solvitec.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

public class NotifCenter {
    static final String PREFS = "aura_notif";
    /**
     * Each request code is one alarm slot, so at most one daily alarm and one reminder are pending
     * at a time.
     */
    static final int REQ_DAY = 910, REQ_BACK = 911;
    /**
     * NotifReceiver maps each channel id to a fixed notification id.
     */
    static final String CH_DAY = "aura_day", CH_NEWS = "aura_news", CH_BACK = "aura_back";

    static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static void ensureChannels(Context c) {
        // Channels exist only from Android O; older builders take no channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel d = new NotificationChannel(CH_DAY, "آهنگ روز اورا 🎵", NotificationManager.IMPORTANCE_DEFAULT);
        d.setDescription("هر شب خبر می‌رسه که آهنگ امروز اومده");
        NotificationChannel n = new NotificationChannel(CH_NEWS, "اطلاعیه‌های اورا 📢", NotificationManager.IMPORTANCE_DEFAULT);
        n.setDescription("خبرها و پیام‌های مستقیم موسس اورا");
        NotificationChannel b = new NotificationChannel(CH_BACK, "یادآور برگشت 💜", NotificationManager.IMPORTANCE_DEFAULT);
        b.setDescription("اگه چند روز نیومدی، دلتنگت می‌شیم");
        // Creating a channel that already exists only refreshes its name and description, so
        // postNow can safely call this before every post.
        nm.createNotificationChannel(d); nm.createNotificationChannel(n); nm.createNotificationChannel(b);
    }

    // ===== DAILY — آهنگ روز اورا: update prefs and arm or cancel the daily alarm
    static void setDaily(Context c, boolean on, int h, int m, String title, String body) {
        // apply writes to disk later but updates the in-memory values at once, so armDaily reads
        // the new hour and texts.
        sp(c).edit().putBoolean("day_on", on).putInt("day_h", h).putInt("day_m", m)
                .putString("day_t", title).putString("day_x", body).apply();
        if (on) armDaily(c); else cancelAlarm(c, REQ_DAY);
    }

    /**
     * Takes today's date at the stored hour and minute, 19:00 when unset, in the device's time
     * zone.
     */
    static long nextDailyAt(Context c) {
        SharedPreferences s = sp(c);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, s.getInt("day_h", 19));
        cal.set(Calendar.MINUTE, s.getInt("day_m", 0));
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        // Times less than a minute ahead roll over to tomorrow. At 18:59:30 with 19:00 stored,
        // 19:00 is only 30 s away, so tomorrow's 19:00 is used; at 18:58, today's 19:00 is kept.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60_000) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static void armDaily(Context c) {
        SharedPreferences s = sp(c);
        long at = nextDailyAt(c);
        // Blank or missing texts fall back to built-in defaults, so setDaily with empty strings
        // still gives a readable notification.
        String t = s.getString("day_t", ""); if (t == null || t.length() == 0) t = "🎵 آهنگ امروز اورا رسید!";
        String b = s.getString("day_x", ""); if (b == null || b.length() == 0) b = "بشنوش و لذت ببر 💜";
        alarm(c, REQ_DAY, at, CH_DAY, t, b, "");
    }

    // ===== BACK — یادآور برگشت: arms a reminder the given number of days ahead
    static void setBack(Context c, boolean on, int days, String t, String b) {
        // Days below 1 count as 1, but the raw value is stored. The long literal keeps the product
        // from overflowing int, which already happens at 25 days.
        long at = System.currentTimeMillis() + Math.max(1, days) * 86_400_000L;
        // The absolute due time is stored, so BootReceiver can reschedule the same moment and drop
        // it once it has passed.
        sp(c).edit().putBoolean("back_on", on).putLong("back_at", at).putInt("back_days", days)
                .putString("back_t", t).putString("back_x", b).apply();
        // Unlike the daily alarm, this one fires once, because NotifReceiver does not re-arm it.
        if (on) alarm(c, REQ_BACK, at, CH_BACK,
                (t == null || t.length() == 0) ? "دلمون برات تنگ شد 🥺" : t,
                (b == null || b.length() == 0) ? "آهنگای داغ جدید اومده — یه سر بزن!" : b, "");
        else cancelAlarm(c, REQ_BACK);
    }

    static void alarm(Context c, int reqId, long at, String ch, String t, String x, String link) {
        try {
            // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes its extras, so arming a slot again replaces its earlier alarm.
            PendingIntent pi = PendingIntent.getBroadcast(c, reqId, new Intent(c, NotifReceiver.class)
                    .putExtra("ch", ch).putExtra("t", t).putExtra("x", x).putExtra("link", link).putExtra("req", reqId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // This can fire during Doze, but the timing is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            // Returning here skips the fallback below.
            return;
        } catch (Exception ignored) {}
        // fallback: plain alarm
        try {
            // Reached only when the first attempt threw an exception; plain set may be deferred
            // while the device is idle.
            PendingIntent pi = PendingIntent.getBroadcast(c, reqId, new Intent(c, NotifReceiver.class)
                    .putExtra("ch", ch).putExtra("t", t).putExtra("x", x).putExtra("link", link).putExtra("req", reqId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {}
    }

    static void cancelAlarm(Context c, int reqId) {
        try {
            // Extras play no part in PendingIntent matching, so a bare intent finds the armed one.
            // FLAG_NO_CREATE returns null when nothing was armed, which makes cancelling an empty
            // slot a no-op.
            PendingIntent pi = PendingIntent.getBroadcast(c, reqId, new Intent(c, NotifReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup finds nothing.
            if (pi != null) { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi); pi.cancel(); }
        } catch (Exception ignored) {}
    }

    // shows a notification right now
    static void postNow(Context c, String channel, String title, String text, String link, int id) {
        try {
            ensureChannels(c);
            Intent open;
            // A non-empty link opens as a VIEW intent for that URI. Otherwise the main screen is
            // brought forward, reusing an existing instance instead of stacking a new one.
            if (link != null && link.length() > 0) open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            else { open = new Intent(c, MainActivity.class); open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); }
            // The notification id also serves as the request code, so each notification kind keeps
            // its own tap target.
            PendingIntent pi = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, channel) : new Notification.Builder(c);
            nb.setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
              .setContentIntent(pi).setAutoCancel(true);
            // Text over 40 characters gets the expandable big-text style. Posting with the same id
            // replaces the earlier notification of that kind.
            if (text != null && text.length() > 40) nb.setStyle(new Notification.BigTextStyle().bigText(text));
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, nb.build());
        } catch (Exception ignored) {}
    }
}
