/*
 * Receives the broadcasts that NotifCenter's alarms schedule and turns their extras into a posted
 * notification, filling in defaults for missing values. After a daily alarm fires, it arms the
 * next day's alarm.
 */
package ir.solvitec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            String ch = intent.getStringExtra("ch");
            String t = intent.getStringExtra("t");
            String x = intent.getStringExtra("x");
            String link = intent.getStringExtra("link");
            int req = intent.getIntExtra("req", 0);
            // A missing channel falls back to the news channel.
            if (ch == null) ch = NotifCenter.CH_NEWS;
            // The ids are fixed per channel (day 501, back 502, others 503), so a newer
            // notification of the same kind replaces the older one.
            int id = NotifCenter.CH_DAY.equals(ch) ? 501 : NotifCenter.CH_BACK.equals(ch) ? 502 : 503;
            NotifCenter.postNow(ctx, ch, (t == null || t.length() == 0) ? "اورا موزیک 💜" : t,
                    x == null ? "" : x, link == null ? "" : link, id);
            // The time just reached is past or less than a minute away, so nextDailyAt picks the
            // next day.
            if (req == NotifCenter.REQ_DAY) NotifCenter.armDaily(ctx); // re-arm the next daily alarm
        } catch (Exception ignored) {}
    }
}
