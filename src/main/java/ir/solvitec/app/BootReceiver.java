/*
 * Re-arms notification alarms after the device finishes booting, reading the same preferences file
 * NotifCenter writes, because AlarmManager alarms do not survive a reboot. The daily alarm is
 * re-armed when enabled, and the return reminder only when it is enabled and still due in the
 * future.
 */
package ir.solvitec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A null intent or any other broadcast action is ignored.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(NotifCenter.PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean("day_on", false)) NotifCenter.armDaily(ctx);
            long backAt = sp.getLong("back_at", 0);
            // The stored due time defaults to 0, so a missing or already passed reminder is
            // dropped instead of firing late.
            if (sp.getBoolean("back_on", false) && backAt > System.currentTimeMillis()) {
                // The empty link makes the notification open the main screen.
                NotifCenter.alarm(ctx, NotifCenter.REQ_BACK, backAt, NotifCenter.CH_BACK,
                        sp.getString("back_t", "دلمون برات تنگ شد 🥺"),
                        sp.getString("back_x", "آهنگای داغ جدید اومده — یه سر بزن!"), "");
            }
        } catch (Exception ignore) {}
    }
}
