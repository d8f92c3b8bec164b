/*
 * Exercises the native player service through the bridge's n* calls. Before each test two media
 * files are registered with the media player shadow, track builds the JSON each call takes, and
 * svc and session reach the live service and its recorded media session. Device.run settles the
 * looper and delivers started services, so a play starts PlayerService and later calls find it in
 * PlayerService.inst. wait advances the clock, so position, completion, stall and stats timers
 * fire. Page events come back as window.__nEv scripts, which are compared in order.
 */
package ir.solvitec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;

import ir.solvitec.device.Device;
import ir.solvitec.device.RecordingMediaSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    Device d;

    @Before public void start() throws Exception {
        d = Device.start();
        // Each file lasts 100 seconds (given to the shadow in milliseconds) and prepares with no
        // delay.
        d.run("media https://site.example/a.mp3 100");
        d.run("media https://site.example/b.mp3 100");
    }

    /**
     * Returns the track already JSON-quoted, so it passes as one string argument; for_id is always
     * a, and request and epoch are what the service matches later calls against.
     */
    static String track(String name, String request, long epoch) {
        return JSONObject.quote("{\"url\":\"https://site.example/" + name + ".mp3\",\"title\":\"" + name + "\",\"artist\":\"Singer\",\"id\":\"" + name
                + "\",\"request\":\"" + request + "\",\"epoch\":" + epoch + ",\"for_id\":\"a\"}");
    }
    String bridge(String call) throws Exception { return d.run("AuraBridge." + call); }
    String play(String name, String request, long epoch) throws Exception { return bridge("nPlay(" + track(name, request, epoch) + ")"); }
    PlayerService svc() { return PlayerService.inst; }
    RecordingMediaSession session() { return Shadow.extract(svc().session); }
    /**
     * Sends the pending intent of the foreground notification's action at index (the tests use 0
     * as prev, 1 as play/pause and 2 as next) and returns what the app did in response.
     */
    String action(int index) throws Exception {
        shadowOf(svc()).getLastForegroundNotification().actions[index].actionIntent.send();
        return d.run("wait 0");
    }
    /**
     * The listener from the last audio-focus request, so tests can simulate focus changes.
     */
    AudioManager.OnAudioFocusChangeListener focus() {
        return shadowOf((AudioManager) svc().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    @Test public void playStartsTheTrackWithItsNotificationAndSession() throws Exception {
        bridge("nSelect(" + track("a", "r1", 1) + ")");
        String out = play("a", "r1", 1);
        // Preparation completes at once, so prepared and play both arrive within the same call.
        assertTrue(out, out.startsWith("page js: window.__nEv('prepared')\npage js: window.__nEv('play')\n"));
        Notification n = shadowOf(svc()).getLastForegroundNotification();
        // A foreground notification with id 441, titled with the track, and three actions.
        assertEquals("441 a 3", shadowOf(svc()).getLastForegroundNotificationId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " " + n.actions.length);
        d.run("wait 10");
        // substring(2) strips the "= " that Device prints before a returned value.
        JSONObject s = new JSONObject(bridge("nState()").substring(2));
        assertEquals("https://site.example/a.mp3 a r1 1 true", s.get("url") + " " + s.get("title") + " " + s.get("request") + " " + s.get("epoch") + " " + s.get("playing"));
        // After wait 10 the position is 10 seconds into the 100-second file.
        assertEquals("= 10\n= 100\n= true\n", bridge("nPos()") + bridge("nDur()") + bridge("nPlaying()"));
        MediaMetadata m = session().metadata;
        // The session duration is in milliseconds, so 100 seconds appears as 100000.
        assertEquals("a 100000", m.getString(MediaMetadata.METADATA_KEY_TITLE) + " " + m.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    @Test public void requestsAndMetadataFollowTheActiveRequestAndEpoch() throws Exception {
        play("a", "r1", 5);
        // Both plays produce no output: r1 at epoch 4 is older than the active epoch, and r2 at
        // the same epoch 5 is ignored as well.
        assertEquals("", play("b", "r1", 4) + play("b", "r2", 5));
        // Metadata for r2 leaves the title and artist of r1's track unchanged.
        bridge("mediaUpdate(\"New\", \"Other\", \"\", 0, 100, 0, \"r2\", 5)");
        assertEquals("a Singer", svc().title + " " + svc().artist);
        bridge("mediaUpdate(\"New\", \"Other\", \"\", 0, 100, 0, \"r1\", 5)");
        assertEquals("New Other", svc().title + " " + svc().artist);
        assertEquals(PlaybackState.STATE_PLAYING, session().state.getState());
        // With 1 as the fourth argument the session reports paused; 0 reported playing.
        bridge("mediaUpdate(\"New\", \"Other\", \"\", 1, 100, 0, \"r1\", 5)");
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
        // Epoch 6 is newer, so r2 is now accepted and plays.
        assertTrue(play("b", "r2", 6).contains("__nEv('play')"));
    }

    @Test public void pauseResumeSeekAndTheSystemsControls() throws Exception {
        play("a", "r1", 1);
        assertEquals("page js: window.__nEv('pause')\n", bridge("nPause()"));
        // After a seek to 50 while paused, 15 seconds pass with no output and the position stays
        // at 50.
        bridge("nSeek(50)");
        assertEquals("", d.run("wait 15"));
        assertEquals("= 50\n= false\n", bridge("nPos()") + bridge("nPlaying()"));
        assertTrue(bridge("nResume()").startsWith("page js: window.__nEv('play')\n"));
        // Action 1 toggles: the first send pauses, the second plays.
        assertTrue(action(1).startsWith("page js: window.__nEv('pause')\n"));
        assertTrue(action(1).startsWith("page js: window.__nEv('play')\n"));
        // Ducking lowers the volume to 0.18 rather than pausing.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.18f, shadowOf(svc().mp).getLeftVolume(), 0.001f);
        // A transient loss pauses playback, and the following gain resumes it.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(svc().isPlayingRaw());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc().isPlayingRaw());
        // A permanent loss pauses, and a later gain does not resume.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(svc().isPlayingRaw());
        bridge("nResume()");
        bridge("nPause()");
        // Paused by the user before a transient loss, the player stays paused when focus returns.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(svc().isPlayingRaw());
        bridge("nResume()");
        // An audio-becoming-noisy broadcast pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(d.run("wait 0").startsWith("page js: window.__nEv('pause')\n"));
    }

    @Test public void theQueuedTrackPlaysNativelyOnCompletion() throws Exception {
        play("a", "r1", 1);
        // Queues b under the same request r1 and epoch as the playing track.
        bridge("nSetNext(" + track("b", "r1", 1) + ")");
        // 100 seconds reach the end of a; the service plays b itself and tells the page through
        // native_next.
        String out = d.run("wait 100");
        assertTrue(out, out.contains("page js: window.__nEv('native_next',\"b\",\"r1\",1)\n"));
        assertEquals("https://site.example/b.mp3", svc().curUrl);
        // After a is queued for r2 and then b for r1, the end of b produces ended rather than a
        // native switch.
        bridge("nSetNext(" + track("a", "r2", 1) + ")");
        bridge("nSetNext(" + track("b", "r1", 1) + ")");
        assertTrue(d.run("wait 100").contains("page js: window.__nEv('ended')\n"));
        // Actions 2 and 0 are passed on to the page as next and prev.
        assertTrue(action(2).startsWith("page js: window.__nEv('next')\n"));
        assertTrue(action(0).startsWith("page js: window.__nEv('prev')\n"));
    }

    @Test public void errorsRetryTheSameUrlTwiceAndStallsRestartAtThePosition() throws Exception {
        play("a", "r1", 1);
        // Each of the first two errors replaces mp with a new player for the same URL; the third
        // keeps the current player and sends error to the page.
        MediaPlayer first = svc().mp;
        shadowOf(first).invokeErrorListener(1, 0);
        MediaPlayer second = svc().mp;
        shadowOf(second).invokeErrorListener(1, 0);
        MediaPlayer third = svc().mp;
        shadowOf(third).invokeErrorListener(1, 0);
        assertTrue(first != second && second != third && third == svc().mp);
        assertEquals("https://site.example/a.mp3", svc().curUrl);
        assertTrue(d.run("wait 0").contains("page js: window.__nEv('error')\n"));
        // A new epoch plays a again, and 20 seconds pass.
        play("a", "r1", 2);
        d.run("wait 20");
        MediaPlayer stalled = svc().mp;
        // The underlying player is paused and reports buffering start; the page hears bufstart and
        // nothing else for 13 seconds.
        stalled.pause();
        shadowOf(stalled).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("page js: window.__nEv('bufstart')\n", d.run("wait 13"));
        // One more second restarts playback on a new player at the saved position of 20.
        assertTrue(d.run("wait 1").contains("page js: window.__nEv('play')\n"));
        assertTrue(stalled != svc().mp && svc().isPlayingRaw());
        assertEquals("= 20\n", bridge("nPos()"));
    }

    @Test public void statsCountPlayedSecondsAndOnePlayAt35Seconds() throws Exception {
        play("a", "r1", 1);
        // 40 seconds of playing, then 20 paused: only playing time counts, and passing 35 seconds
        // counts one play.
        d.run("wait 40");
        bridge("nPause()");
        d.run("wait 20");
        // Stats are keyed by track id.
        JSONObject a = new JSONObject(bridge("nStatsDrain()").substring(2)).getJSONObject("a");
        assertEquals("40 1 Singer", a.get("sec") + " " + a.get("plays") + " " + a.get("artist"));
        // Draining clears the stats, so a second drain returns an empty object.
        assertEquals("= {}\n", bridge("nStatsDrain()"));
    }

    @Test public void abortAndTaskRemovalStopTheServiceOnlyWhenTheyShould() throws Exception {
        play("a", "r1", 1);
        // Aborting a request other than the active one leaves the service running.
        bridge("nAbort(\"r2\", 1)");
        assertNotNull(svc());
        // Removing the task while playing keeps the service alive.
        svc().onTaskRemoved(null);
        d.run("wait 0");
        assertNotNull(svc());
        bridge("nPause()");
        // Once playback is paused, task removal stops the service; Device destroys a self-stopped
        // service, and inst ends up null.
        svc().onTaskRemoved(null);
        d.run("wait 0");
        assertNull(svc());
        play("a", "r1", 2);
        // Aborting the active request and epoch stops the service at once.
        bridge("nAbort(\"r1\", 2)");
        assertNull(svc());
    }
}
