/*
 * Tests the bridge's reminder and notification calls using Robolectric's alarm and notification
 * shadows. Device.start sets the default time zone so that the start instant is noon, which lets
 * expected times be written as noon plus minutes or days. alarms() lists the armed alarms, fires()
 * recovers the intent an alarm would broadcast and posted() reads a notification by id. The tests
 * set daily and come-back reminders, let time pass with wait, fire an alarm by hand or simulate a
 * boot, and then check ids, channels and texts.
 */
package ir.solvitec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import ir.solvitec.device.Device;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    /**
     * MIN is in milliseconds, and DAY is 1440 of them.
     */
    static final long MIN = 60_000L, DAY = 1440 * MIN;
    Device d;
    /**
     * The device clock at start; Device places its time zone so that this instant is 12:00.
     */
    long noon;
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        d = Device.start();
        noon = d.noon;
    }

    List<ScheduledAlarm> alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms(); }
    Intent fires(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }
    Notification posted(int id) { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id); }
    String shown(Notification n) { return n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT); }

    @Test public void theDailyReminderFiresAtItsTimeAndArmsTheNextDay() throws Exception {
        d.run("AuraBridge.notifDailySet(1, 12, 5, \"Today\", \"New song\")");
        assertEquals(1, alarms().size());
        // Set for 12:05 with the clock at 12:00, so it fires five minutes later on the same day.
        assertEquals(noon + 5 * MIN, alarms().get(0).triggerAtTime);
        // wait 400 passes 12:05 (300 seconds in), posts id 501 on aura_day, and the next output
        // line is the re-armed alarm.
        assertTrue(d.run("wait 400").startsWith("notification 501 on aura_day: Today / New song\nalarm at "));
        assertEquals(1, alarms().size());
        // Only one alarm remains: the fired one is replaced by the same time one day later.
        assertEquals(noon + 5 * MIN + DAY, alarms().get(0).triggerAtTime);
    }

    @Test public void aDailyTimeUnderAMinuteAwayMovesToTomorrowAndOffCancels() throws Exception {
        d.run("AuraBridge.notifDailySet(1, 12, 0, \"\", \"\")");
        // 12:00 is less than a minute ahead (it is now), so the alarm moves to noon tomorrow.
        assertEquals(noon + DAY, alarms().get(0).triggerAtTime);
        // Even with an empty title and body, the alarm intent carries a non-empty t extra.
        assertFalse(fires(alarms().get(0)).getStringExtra("t").isEmpty());
        d.run("AuraBridge.notifDailySet(0, 12, 0, \"\", \"\")");
        // Turning the reminder off cancels its alarm rather than leaving it armed.
        assertTrue(alarms().isEmpty());
    }

    @Test public void theComeBackReminderIsArmedDaysAheadAndPostedWhenItFires() throws Exception {
        d.run("AuraBridge.notifBackSet(1, 0, \"\", \"\")");
        // Zero days is still expected to arm one day ahead, compared within one second.
        assertEquals(noon + DAY, alarms().get(0).triggerAtTime, 1000);
        d.run("AuraBridge.notifBackSet(1, 3, \"Miss you\", \"Come back\")");
        // Setting the reminder again replaces the earlier alarm instead of adding a second one.
        assertEquals(1, alarms().size());
        assertEquals(noon + 3 * DAY, alarms().get(0).triggerAtTime, 1000);
        // Sending the alarm's saved intent acts as its firing, and wait 0 lets the receiver run.
        app.sendBroadcast(fires(alarms().get(0)));
        d.run("wait 0");
        assertEquals("aura_back Miss you / Come back", shown(posted(502)));
        d.run("AuraBridge.notifBackSet(0, 3, \"\", \"\")");
        assertTrue(alarms().isEmpty());
    }

    @Test public void notifNowPostsWithItsLinkOrTheAppAndExpandsLongText() throws Exception {
        // notifNow returns nothing itself; this line is Device's report of notification id 620.
        assertEquals("notification 620 on aura_news: Hi / short\n", d.run("AuraBridge.notifNow(\"aura_news\", \"Hi\", \"short\", \"https://x.example/n\")"));
        Intent tap = shadowOf(posted(620).contentIntent).getSavedIntent();
        // A non-empty link makes a tap open it with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://x.example/n", tap.getAction() + " " + tap.getData());
        // A short body gets no template style.
        assertNull(posted(620).extras.get(Notification.EXTRA_TEMPLATE));
        // The same id 620 is reused; an empty link makes a tap open MainActivity, and this
        // 43-character body switches the notification to BigTextStyle.
        d.run("AuraBridge.notifNow(\"aura_day\", \"Hi\", \"a body that is longer than forty characters\", \"\")");
        assertEquals(MainActivity.class.getName(), shadowOf(posted(620).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Notification.BigTextStyle.class.getName(), posted(620).extras.get(Notification.EXTRA_TEMPLATE));
    }

    @Test public void notifGrantedFollowsThePermissionAndNotifAskRequestsIt() throws Exception {
        // Without the permission granted the answer is false; Device prints return values after =.
        assertEquals("= false\n", d.run("AuraBridge.notifGranted()"));
        d.run("AuraBridge.notifAsk()");
        // The permission request uses request code 8.
        assertEquals(8, shadowOf(d.act).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("= true\n", d.run("AuraBridge.notifGranted()"));
    }

    @Test public void bootRearmsTheDailyReminderAndAComeBackReminderStillAhead() throws Exception {
        // The state stored before boot: the daily reminder is on at 13:00, and the come-back
        // reminder was due one minute ago.
        app.getSharedPreferences(NotifCenter.PREFS, 0).edit().putBoolean("day_on", true).putInt("day_h", 13).putInt("day_m", 0)
                .putBoolean("back_on", true).putLong("back_at", noon - MIN).apply();
        d.run("boot");
        assertEquals(1, alarms().size());
        // Only the daily alarm is armed, one hour after noon; a come-back time already in the past
        // is not re-armed.
        assertEquals(noon + 60 * MIN, alarms().get(0).triggerAtTime);
        // Moving back_at to 13:30, which is still ahead, makes the next boot arm that reminder
        // too.
        app.getSharedPreferences(NotifCenter.PREFS, 0).edit().putLong("back_at", noon + 90 * MIN).apply();
        d.run("boot");
        assertEquals(2, alarms().size());
        // The second alarm is the come-back one, identified by its req extra.
        assertEquals(NotifCenter.REQ_BACK, fires(alarms().get(1)).getIntExtra("req", 0));
    }
}
