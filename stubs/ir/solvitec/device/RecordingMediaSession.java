// Stand-in for the device's media session service: Robolectric's MediaSession reaches no system
// service, so this keeps the last metadata and playback state that each session was given, as the
// lock screen and headset controls would see them.
package ir.solvitec.device;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

@Implements(MediaSession.class)
public class RecordingMediaSession extends ShadowMediaSession {
    public MediaMetadata metadata;
    public PlaybackState state;

    @Implementation protected void setMetadata(MediaMetadata m) { metadata = m; }
    @Implementation protected void setPlaybackState(PlaybackState s) { state = s; }
}
