/*
 * A foreground Android service that plays one audio URL at a time with the platform MediaPlayer
 * and mirrors its state to a MediaSession and a media-style notification. The web page in
 * MainActivity.sWeb drives it through intent actions and gets events back through callJs. Play,
 * select, meta, next and abort intents carry a request string and an epoch, and only a newer or
 * matching pair is acted on, so stale page commands are dropped. playerGeneration and wdGen are
 * counters bumped on stops and state changes, so callbacks from an old player and outdated
 * watchdog checks do nothing. statTick stores listening time as JSON in SharedPreferences until
 * drainNativeStats returns and clears it.
 */
package ir.solvitec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * موتور پخش نیتیو آئورا.
 *
 *  • MediaPlayer بومی  → پخش در پس‌زمینه
 *  • MediaSession + نوتیف اعلان → کنترل از شید/هدست/قفل صفحه
 *  • واتچدوگ ریکاوری گیر کردن بافر/قطعی شبکه
 */
public class PlayerService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the running service
     * statically; it is null while no service exists.
     */
    public static PlayerService inst;

    /**
     * Intent actions handled in onStartCommand; the notification buttons reuse A_PREV, A_TOGGLE
     * and A_NEXT through svcPi.
     */
    public static final String A_PLAY="ir.solvitec.app.PLAY", A_TOGGLE="ir.solvitec.app.TOGGLE";
    public static final String A_PAUSE="ir.solvitec.app.PAUSE", A_RESUME="ir.solvitec.app.RESUME";
    public static final String A_NEXT="ir.solvitec.app.NEXT", A_PREV="ir.solvitec.app.PREV";
    public static final String A_SEEK="ir.solvitec.app.SEEK", A_META="ir.solvitec.app.META";
    public static final String A_SET_NEXT="ir.solvitec.app.SET_NEXT";
    public static final String A_SELECT="ir.solvitec.app.SELECT";
    public static final String A_STOP="ir.solvitec.app.STOP";
    public static final String A_ABORT="ir.solvitec.app.ABORT";
    /**
     * CH is the channel id made in createChannel; NID is the single foreground notification id, so
     * each showNotif replaces the same notification.
     */
    static final String CH="aura_player"; static final int NID=441;

    MediaPlayer mp; MediaSession session; AudioManager am; BroadcastReceiver noisy;
    /**
     * A watchdog posted by armWatchdog acts only if wdGen is unchanged 14 s later, so any
     * increment cancels pending checks. recoveries counts restarts of the current URL by the error
     * listener and the watchdog, and resets to 0 when a player prepares.
     */
    final Handler wdHandler=new Handler(Looper.getMainLooper()); int wdGen=0; int recoveries=0;
    Handler ui=new Handler(Looper.getMainLooper());
    // Current track plus one upcoming track. The upcoming track is only played
    // natively while its request still matches the active request.
    String curUrl="",title="",artist="",artData="",curId="",curGenre="",nextUrl="",nextTitle="",nextArtist="",nextArt="",nextId="",nextGenre="";
    /**
     * activeRequest and activeEpoch identify the page request that owns playback; nextRequest is
     * the request that queued the upcoming track.
     */
    String activeRequest="", nextRequest="";
    long activeEpoch=0L;
    // Bumped on every stop so async callbacks from a stopped MediaPlayer are ignored.
    long playerGeneration=0L;

    /**
     * statLastMs is the elapsed-realtime baseline for the next stat credit; trackPlayedSec counts
     * seconds credited to this track, and trackPlayLogged limits it to one play count.
     */
    long statLastMs=0L; int trackPlayedSec=0; boolean trackPlayLogged=false;
    final Handler statHandler=new Handler(Looper.getMainLooper());
    /**
     * pendingSeek is the start position in seconds applied after prepare; prepped is true only
     * once the current player has prepared.
     */
    boolean mPlaying=false, prepped=false; int pendingSeek=0;
    /**
     * lastArtHash holds the length of artData when artBmp was decoded and serves as the cache key.
     */
    Bitmap artBmp=null; int lastArtHash=0;
    boolean focusResume=false;

    /**
     * Runs every second. Example: 3.4 s since statLastMs gives add=3, and the baseline moves 3000
     * ms, leaving 0.4 s for the next tick. Each tick credits at most 5 s, and the rest stays in
     * the baseline gap for later ticks. When not playing the baseline is reset, so paused time is
     * never counted. After 35 credited seconds one play is recorded. It reschedules itself even
     * after an exception.
     */
    final Runnable statTick=new Runnable(){@Override public void run(){try{
        // Native playback needs its own durable collector for listening time.
        if(mPlaying && isPlayingRaw()){long now=SystemClock.elapsedRealtime();if(statLastMs==0L)statLastMs=now;int add=(int)Math.min(5L,Math.max(0L,(now-statLastMs)/1000L));if(add>0){addNativeStat(add,0);trackPlayedSec+=add;statLastMs+=add*1000L;if(!trackPlayLogged&&trackPlayedSec>=35){trackPlayLogged=true;addNativeStat(0,1);}}}
        else{statLastMs=SystemClock.elapsedRealtime();}
        }catch(Exception e){}statHandler.postDelayed(this,1000);}};

    /**
     * The session callback is set and the session activated before any notification uses its
     * token. The noisy receiver pauses when audio is about to come out of the speaker. The stat
     * loop runs until onDestroy removes it.
     */
    @Override public void onCreate(){ super.onCreate(); inst=this; am=(AudioManager)getSystemService(AUDIO_SERVICE);
        createChannel();
        session=new MediaSession(this,"aura"); session.setCallback(sessCb); session.setActive(true);
        noisy=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){ if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pauseInternal(false);}};
        try{registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));}catch(Exception ex){}
        statHandler.post(statTick);
    }

    /**
     * A null intent or action, as on a sticky restart, changes nothing. A_ABORT and A_STOP return
     * early because they stop the service and must not post the foreground notification again
     * afterwards.
     */
    @Override public int onStartCommand(Intent i,int f,int s){
        if(i!=null&&i.getAction()!=null){
            switch(i.getAction()){
                case A_SELECT: selectTrack(i); break;
                case A_ABORT:
                    abortRequest(i.getStringExtra("request"), i.getLongExtra("epoch",0L)); return START_STICKY;
                // The queued next track is cleared because it was queued for the track being
                // replaced.
                case A_PLAY: if(acceptPlayRequest(i)) { clearNext(); startPlay(i.getStringExtra("url"),i.getStringExtra("title"),i.getStringExtra("artist"),i.getStringExtra("art"),i.getStringExtra("id"),i.getStringExtra("genre"),i.getStringExtra("request"),i.getLongExtra("epoch",0L),i.getIntExtra("seek",0)); } break;
                case A_SET_NEXT: setNext(i); break;
                case A_TOGGLE: toggleInternal(); break;
                case A_PAUSE: pauseInternal(false); break;
                case A_RESUME: resumeInternal(); break;
                // The next fields are copied into locals before clearNext wipes them. The native
                // next is played and the page told through native_next; without one, the page
                // chooses the next track.
                case A_NEXT: if(hasNativeNext()){ final String nu=nextUrl,nt=nextTitle,na=nextArtist,nar=nextArt,ni=nextId,ng=nextGenre,nr=nextRequest; final long ne=activeEpoch; clearNext(); startPlay(nu,nt,na,nar,ni,ng,nr,ne,0); dispatchNativeNext(ni,nr,ne); } else callJs("__nEv('next')"); break;
                case A_PREV: callJs("__nEv('prev')"); break;
                case A_SEEK: seekInternal(i.getIntExtra("sec",0)); break;
                case A_META:
                    if(!acceptMetaRequest(i)) break;
                    if(i.getStringExtra("title")!=null)title=i.getStringExtra("title");
                    if(i.getStringExtra("artist")!=null)artist=i.getStringExtra("artist");
                    String a=i.getStringExtra("art");
                    if(a!=null&&a.length()>0&&!a.equals(artData)){artData=a;artBmp=null;}
                    // "1" only sets mPlaying when the player really is playing, so the page cannot
                    // mark an unprepared player as playing; "0" forces the paused state.
                    String ps=i.getStringExtra("playing"); if("1".equals(ps)){if(!mPlaying)mPlaying=isPlayingRaw();} else if("0".equals(ps)){mPlaying=false;}
                    updateSession(); showNotif(); break;
                case A_STOP: stopAll(); return START_STICKY;
            }
            // After every handled action except abort and stop, the notification is refreshed
            // while a URL is loaded, which keeps the service in the foreground.
            if(curUrl!=null && !curUrl.isEmpty()) showNotif();
        }
        return START_STICKY;
    }

    boolean hasText(String s){return s!=null&&!s.isEmpty();}
    /**
     * The request must be non-empty, the epoch positive and not older than the active one, and an
     * equal epoch must carry the same request. Example with active (r1,5): (r2,6) is accepted and
     * becomes active, (r1,5) is accepted again, (r2,5) and (r3,4) are rejected.
     */
    boolean acceptPlayRequest(Intent i){String request=i.getStringExtra("request");long epoch=i.getLongExtra("epoch",0L);if(!hasText(request)||epoch<=0L||epoch<activeEpoch)return false;if(epoch==activeEpoch&&!request.equals(activeRequest))return false;activeRequest=request;activeEpoch=epoch;return true;}

    /**
     * Metadata applies only to the exact active request and epoch.
     */
    boolean acceptMetaRequest(Intent i){String request=i.getStringExtra("request");long epoch=i.getLongExtra("epoch",0L);return hasText(request)&&request.equals(activeRequest)&&epoch==activeEpoch;}

    /**
     * Uses the same ordering rule as acceptPlayRequest but ignores a repeat of the active pair
     * once a URL is loaded. An accepted select stops the player and shows the new title, artist
     * and art, paused with no URL, until an A_PLAY with the same pair arrives.
     */
    void selectTrack(Intent i){String request=i.getStringExtra("request");long epoch=i.getLongExtra("epoch",0L);if(!hasText(request)||epoch<=0L||epoch<activeEpoch)return;if(epoch==activeEpoch&&request.equals(activeRequest)&&hasText(curUrl))return;activeRequest=request;activeEpoch=epoch;clearNext();flushNativeStats();stopMp();curUrl="";curId="";curGenre="";pendingSeek=0;prepped=false;mPlaying=false;if(i.getStringExtra("title")!=null)title=i.getStringExtra("title");if(i.getStringExtra("artist")!=null)artist=i.getStringExtra("artist");String a=i.getStringExtra("art");if(a!=null&&a.length()>0&&!a.equals(artData)){artData=a;artBmp=null;}updateSession();showNotif();}

    /**
     * Only the exact active pair can abort. activeEpoch is kept, so requests with older epochs
     * stay rejected after the service stops.
     */
    void abortRequest(String request,long epoch){if(!hasText(request)||!request.equals(activeRequest)||epoch!=activeEpoch)return;clearNext();activeRequest="";flushNativeStats();stopMp();curUrl="";curId="";curGenre="";prepped=false;try{stopForeground(true);}catch(Exception e){}stopSelf();}
    /**
     * A queued track is playable only while the request that queued it is still active.
     */
    boolean hasNativeNext(){return hasText(nextUrl)&&hasText(nextRequest)&&nextRequest.equals(activeRequest);}

    /**
     * JSONObject.quote turns the id and request into escaped JavaScript string literals so they
     * cannot break the script; null is sent as an empty string.
     */
    void dispatchNativeNext(String id,String request,long epoch){callJs("__nEv('native_next',"+JSONObject.quote(id==null?"":id)+","+JSONObject.quote(request==null?"":request)+","+epoch+")");}

    /**
     * Shorthand used for retries; it keeps the current id, genre, request and epoch.
     */
    void startPlay(String url,String t,String ar,String au,int seek){ startPlay(url,t,ar,au,curId,curGenre,activeRequest,activeEpoch,seek); }
    /**
     * An empty URL returns with all state unchanged. Stats are flushed before stopMp clears
     * mPlaying, so the outgoing track gets its last seconds. Each listener captures the new
     * generation and checks it through isCurrentPlayer, so late callbacks from a released or
     * replaced player are ignored.
     */
    void startPlay(String url,String t,String ar,String au,String id,String g,String request,long epoch,int seek){
        if(url==null||url.length()==0) return;
        if(hasText(request)) activeRequest=request;
        if(epoch>0L) activeEpoch=epoch;
        flushNativeStats();
        stopMp();
        final long generation=++playerGeneration;
        pendingSeek=seek; prepped=false; curUrl=url; if(t!=null)title=t; if(ar!=null)artist=ar;
        curId=id==null?"":id; curGenre=g==null?"":g; trackPlayedSec=0; trackPlayLogged=false; statLastMs=SystemClock.elapsedRealtime();
        if(au!=null&&au.length()>0&&!au.equals(artData)){artData=au;artBmp=null;}
        // Incrementing wdGen cancels any watchdog armed for the previous player.
        mp=new MediaPlayer(); wdGen++;
        mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mp.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
        try{ setSrc(mp, fixUrl(url)); }catch(Exception e){ if(isCurrentPlayer(mp,generation)) callJs("__nEv('error')"); return; }
        // Seeks only when pendingSeek is above 2 s; a resume at 1 s starts from 0. The generation
        // is checked again after start so a replaced player is never marked prepared.
        mp.setOnPreparedListener(p->{ if(!isCurrentPlayer(p,generation))return; try{if(pendingSeek>2)p.seekTo(pendingSeek*1000);}catch(Exception e){} requestFocus(); try{p.start();}catch(Exception e){} if(!isCurrentPlayer(p,generation))return; prepped=true; recoveries=0; wdGen++; mPlaying=true; updateSession(); showNotif(); callJs("__nEv('prepared')"); callJs("__nEv('play')"); });
        // Stats are flushed and the paused state published first; a queued next track then starts
        // on the UI handler.
        mp.setOnCompletionListener(p->{ if(!isCurrentPlayer(p,generation))return; flushNativeStats(); mPlaying=false; updateSession(); showNotif();
            // Continue natively with the upcoming track when one is set for the active request.
            if(hasNativeNext()){final String nu=nextUrl,nt=nextTitle,na=nextArtist,nar=nextArt,ni=nextId,ng=nextGenre,sr=activeRequest;final long se=activeEpoch;clearNext();
                // Switch on the UI handler only if this player and request are still current.
                ui.post(()->{if(isCurrentPlayer(p,generation)&&sr.equals(activeRequest)&&se==activeEpoch){startPlay(nu,nt,na,nar,ni,ng,sr,se,0);dispatchNativeNext(ni,sr,se);}});}
            else callJs("__nEv('ended')"); });
        // Buffering start arms the watchdog only after prepare; buffering end cancels it by
        // bumping wdGen. Returns false so the info is not consumed.
        mp.setOnInfoListener((mpr,what,extra)->{ if(!isCurrentPlayer(mpr,generation)) return false; if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){ callJs("__nEv('bufstart')"); if(prepped) armWatchdog(getPosSec()); } else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){ callJs("__nEv('bufend')"); wdGen++; } return false; });
        // Returns true in every case, so MediaPlayer does not also call the completion listener
        // for this error.
        mp.setOnErrorListener((mpr,what,extra)->{
            if(!isCurrentPlayer(mpr,generation)) return true;
            mPlaying=false; prepped=false; updateSession(); showNotif();
            // Retry the same URL up to twice before reporting the error.
            if(recoveries<2&&curUrl!=null){ recoveries++; try{ startPlay(curUrl,title,artist,artData,0);}catch(Exception e){} return true; }
            callJs("__nEv('error')"); return true; });
        // Until the prepared listener runs, the session and notification show a paused state.
        try{ mp.prepareAsync(); }catch(Exception e){ if(isCurrentPlayer(mp,generation)) callJs("__nEv('error')"); return; }
        mPlaying=false; updateSession(); showNotif();
    }

    /**
     * Both the instance and the generation must match, because a stop bumps the generation even
     * when mp is not replaced.
     */
    boolean isCurrentPlayer(MediaPlayer candidate,long generation){ return candidate!=null && candidate==mp && generation==playerGeneration; }

    void clearNext(){ nextUrl=nextTitle=nextArtist=nextArt=nextId=nextGenre=nextRequest=""; }
    /**
     * Accepted only for the active pair and, when for_id is given, only when it names the current
     * track. nextRequest stays empty when no URL is sent, so hasNativeNext stays false; any
     * exception clears the queued track.
     */
    void setNext(Intent i){
        try{
            String r=i.getStringExtra("request"), af=i.getStringExtra("for_id"); long e=i.getLongExtra("epoch",0L);
            if(!hasText(r)||!r.equals(activeRequest)||e!=activeEpoch||(hasText(af)&&!af.equals(curId))) return;
            nextUrl=i.getStringExtra("url")==null?"":i.getStringExtra("url"); nextTitle=i.getStringExtra("title")==null?"":i.getStringExtra("title"); nextArtist=i.getStringExtra("artist")==null?"":i.getStringExtra("artist"); nextArt=i.getStringExtra("art")==null?"":i.getStringExtra("art"); nextId=i.getStringExtra("id")==null?"":i.getStringExtra("id"); nextGenre=i.getStringExtra("genre")==null?"":i.getStringExtra("genre"); nextRequest=hasText(nextUrl)?r:"";
        }catch(Exception e){ clearNext(); }
    }

    SharedPreferences statPrefs(){return getSharedPreferences("aura_native_stats",MODE_PRIVATE);}
    /**
     * Entries are keyed by track id, or by the hex hash of the URL without one. sec and plays add
     * to earlier values while artist, genre and ts are overwritten; sec 5 then 3 gives 8. Nothing
     * is stored without a loaded URL or when both amounts are zero.
     */
    void addNativeStat(int sec,int plays){if(sec<=0&&plays<=0)return;if(curUrl==null||curUrl.isEmpty())return;try{SharedPreferences p=statPrefs();JSONObject o=new JSONObject(p.getString("pending","{}"));String key=(curId!=null&&!curId.isEmpty())?curId:Integer.toHexString(curUrl.hashCode());JSONObject e=o.optJSONObject(key);if(e==null)e=new JSONObject();e.put("id",curId==null?"":curId);e.put("artist",artist==null?"":artist);e.put("genre",curGenre==null?"":curGenre);e.put("sec",e.optInt("sec",0)+Math.max(0,sec));e.put("plays",e.optInt("plays",0)+Math.max(0,plays));e.put("ts",System.currentTimeMillis());o.put(key,e);p.edit().putString("pending",o.toString()).apply();}catch(Exception ex){}}
    /**
     * Credits the time since the last tick, capped at 20 s, before a state change so up to a
     * second of play is not lost, then resets the baseline. It never adds a play count.
     */
    void flushNativeStats(){try{if(mPlaying&&statLastMs>0L){int add=(int)Math.min(20L,Math.max(0L,(SystemClock.elapsedRealtime()-statLastMs)/1000L));if(add>0){addNativeStat(add,0);trackPlayedSec+=add;}}statLastMs=SystemClock.elapsedRealtime();}catch(Exception e){}}
    /**
     * Flushes first so the returned JSON includes time up to now; returns "{}" when nothing is
     * pending or on failure.
     */
    String drainNativeStats(){try{flushNativeStats();SharedPreferences p=statPrefs();String d=p.getString("pending","{}");p.edit().remove("pending").apply();return d==null?"{}":d;}catch(Exception e){return "{}";}}

    /**
     * Without a native player the page handles play and pause through __mediaAction.
     */
    void toggleInternal(){ if(mp==null){callJs("__mediaAction('playpause')");return;} if(isPlayingRaw()) pauseInternal(false); else resumeInternal(); }
    /**
     * Stats are flushed before pausing so time up to the pause counts; incrementing wdGen cancels
     * any pending watchdog.
     */
    void pauseInternal(boolean fromFocusLoss){ flushNativeStats(); if(mp!=null&&isPlayingRaw()){try{mp.pause();}catch(Exception e){}} wdGen++; mPlaying=false; updateSession(); showNotif(); callJs("__nEv('pause')"); }
    /**
     * Without a native player only the play event is sent, so the page resumes its own playback.
     */
    void resumeInternal(){ if(mp!=null){requestFocus(); try{mp.start();}catch(Exception e){} mPlaying=true; updateSession(); showNotif(); callJs("__nEv('play')"); } else callJs("__nEv('play')"); }
    /**
     * sec is converted to milliseconds; the watchdog is armed in case playback stalls after the
     * seek.
     */
    void seekInternal(int sec){ if(mp!=null){try{mp.seekTo(sec*1000);}catch(Exception e){} updateSession(); armWatchdog(sec);} }
    /**
     * Headers are used only on API 26 and later and only while recoveries is 0; retries, or a
     * failure building the headered source, fall back to the plain setDataSource. The cookie comes
     * from the WebView cookie store, so requests carry the page's session.
     */
    void setSrc(MediaPlayer m,String url)throws Exception{
        // هدر کوکی + UA مرورگر (فقط در API26+ و در تلاش اول).
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&recoveries==0){ try{
            Map<String,String> h=new HashMap<>();
            h.put("User-Agent","Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36");
            String ck=CookieManager.getInstance().getCookie(url); if(ck!=null&&ck.length()>0)h.put("Cookie",ck);
            m.setDataSource(getApplicationContext(),Uri.parse(url),h); return; }catch(Exception he){}
        }
        m.setDataSource(url);
    }
    /**
     * Fires 14 s later unless cancelled. If the player is prepared and meant to be playing but is
     * not, it restarts the current URL at the current position, while the shared recoveries
     * counter is below 3.
     */
    void armWatchdog(final int posSec){ final int g=++wdGen; wdHandler.postDelayed(()->{ try{ if(g!=wdGen||mp==null||!prepped||!mPlaying) return; if(isPlayingRaw()) return;
        // اگر بعد از ۱۴ ثانیه هنوز پخش نشده، از همان موقعیت دوباره شروع می‌کنیم (حداکثر ۳ بار).
        if(recoveries<3&&curUrl!=null){recoveries++;wdGen++;int pos=getPosSec();if(pos<0)pos=0;startPlay(curUrl,title,artist,artData,pos);}
    }catch(Exception e){} },14000); }
    /**
     * Any exception from MediaPlayer counts as not playing.
     */
    boolean isPlayingRaw(){ try{return mp!=null&&mp.isPlaying();}catch(Exception e){return false;} }

    /**
     * Gain focus on the music stream; loss and gain are then handled by focusListener.
     */
    void requestFocus(){ try{ am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);}catch(Exception e){} }
    /**
     * A transient loss while playing sets focusResume so the next GAIN resumes playback. A
     * permanent loss does not.
     */
    AudioManager.OnAudioFocusChangeListener focusListener=c->{ switch(c){
        case AudioManager.AUDIOFOCUS_LOSS: focusResume=false; pauseInternal(false); break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: focusResume=mPlaying; pauseInternal(false); break;
        // هنگام duck صدا را کم می‌کنیم و با GAIN به حالت کامل برمی‌گردانیم.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: try{ if(mp!=null) mp.setVolume(.18f,.18f);}catch(Exception volEx){} break;
        // GAIN always restores full volume after ducking, and resumes only when the earlier
        // transient loss happened during playback.
        case AudioManager.AUDIOFOCUS_GAIN: try{ if(mp!=null) mp.setVolume(1,1);}catch(Exception volEx){} if(focusResume){focusResume=false; resumeInternal();} break; } };

    /**
     * Skip to next goes through the A_NEXT branch so headset and lock-screen controls make the
     * same native-or-page choice; onSeekTo positions are in milliseconds.
     */
    MediaSession.Callback sessCb=new MediaSession.Callback(){
        @Override public void onPlay(){resumeInternal();}
        @Override public void onPause(){pauseInternal(false);}
        @Override public void onSkipToNext(){onStartCommand(new Intent(A_NEXT),0,0);}
        @Override public void onSkipToPrevious(){callJs("__nEv('prev')");}
        @Override public void onSeekTo(long pos){ if(mp!=null){try{mp.seekTo((int)pos);}catch(Exception e){} updateSession(); armWatchdog((int)(pos/1000)); } } };

    /**
     * Duration and position are whole seconds turned into milliseconds; playback speed is 0 when
     * paused so controllers do not move the position on.
     */
    void updateSession(){
        if(session==null) return;
        try{
            MediaMetadata.Builder b=new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title!=null?title:"").putString(MediaMetadata.METADATA_KEY_ARTIST, artist!=null?artist:"").putString(MediaMetadata.METADATA_KEY_ALBUM,"Aura Music").putLong(MediaMetadata.METADATA_KEY_DURATION, getDurSec()*1000L);
            Bitmap bm=getArtBmp(); if(bm!=null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bm);
            session.setMetadata(b.build());
            session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO).setState(mPlaying?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED, getPosSec()*1000L, mPlaying?1.0f:0f).build());
        }catch(Exception ex){}
    }

    /**
     * Art is read as a data URI: the text after "base64," is decoded and strings under 100
     * characters mean no art. The cached bitmap is reused while the length of artData matches
     * lastArtHash; code that changes artData also clears artBmp.
     */
    Bitmap getArtBmp(){ if(artData==null||artData.length()<100)return null; int h=artData.length(); if(artBmp!=null&&lastArtHash==h)return artBmp; try{ int c=artData.indexOf("base64,"); if(c<0)return null; byte[] b=Base64.decode(artData.substring(c+7),Base64.DEFAULT); artBmp=BitmapFactory.decodeByteArray(b,0,b.length); lastArtHash=h; }catch(Exception e){} return artBmp; }

    /**
     * Each call enters the foreground again with the same id and a media-playback type on API 29
     * and later. The notification is ongoing only while playing, and the compact view shows all
     * three actions.
     */
    void showNotif(){
        try{
            PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent prev=svcPi(A_PREV,1), play=svcPi(A_TOGGLE,2), next=svcPi(A_NEXT,3);
            Notification.Builder nb=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CH):new Notification.Builder(this);
            nb.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title!=null&&!title.isEmpty()?title:"اورا موزیک").setContentText(artist!=null?artist:"").setContentIntent(open).setOnlyAlertOnce(true).setOngoing(mPlaying).setVisibility(Notification.VISIBILITY_PUBLIC)
              .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,"قبلی",prev).build())
              .addAction(new Notification.Action.Builder(mPlaying?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play, mPlaying?"توقف":"پخش", play).build())
              .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,"بعدی",next).build())
              .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2));
            Bitmap bm=getArtBmp(); if(bm!=null)nb.setLargeIcon(bm);
            Notification n=nb.build();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) startForeground(NID,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NID,n);
        }catch(Exception e){}
    }
    /**
     * Distinct request codes keep the three PendingIntents apart, since their intents differ only
     * in action.
     */
    PendingIntent svcPi(String action,int code){ return PendingIntent.getService(this,code,new Intent(this,PlayerService.class).setAction(action),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Low importance keeps frequent notification updates silent.
     */
    void createChannel(){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ NotificationChannel c=new NotificationChannel(CH,"پخش موسیقی اورا",NotificationManager.IMPORTANCE_LOW); c.setDescription("کنترل پخش آهنگ — بدون صدا"); c.setShowBadge(false); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c); } }

    /**
     * Both counters are bumped before release, so callbacks and watchdogs tied to the old player
     * do nothing.
     */
    void stopMp(){ wdGen++; playerGeneration++; if(mp!=null){try{mp.stop();}catch(Exception e){} try{mp.release();}catch(Exception e){} mp=null;} mPlaying=false; }
    /**
     * Clearing activeRequest makes later meta, next and abort intents stop matching; activeEpoch
     * is kept.
     */
    void stopAll(){flushNativeStats();clearNext();activeRequest="";stopMp();try{stopForeground(true);}catch(Exception e){} stopSelf();}

    /**
     * Whole seconds, 0 without a player or when MediaPlayer throws.
     */
    public int getPosSec(){try{return mp!=null?mp.getCurrentPosition()/1000:0;}catch(Exception e){return 0;}}
    public int getDurSec(){try{return mp!=null?mp.getDuration()/1000:0;}catch(Exception e){return 0;}}
    /**
     * Snapshot of the player for the page; returns null if the JSON cannot be built.
     */
    public String stateJson(){try{ return new JSONObject().put("url",curUrl).put("title",title).put("artist",artist).put("id",curId).put("genre",curGenre).put("request",activeRequest).put("epoch",activeEpoch).put("playing",isPlayingRaw()).put("pos",getPosSec()).put("dur",getDurSec()).toString(); }catch(Exception e){return null;} }

    /**
     * Percent-encodes every UTF-8 byte outside the allowed ASCII set and keeps '%' so encoded URLs
     * pass unchanged. Brackets are always encoded. Example: a space becomes %20 and é becomes
     * %c3%a9 in lowercase hex. If encoding throws, only spaces and brackets are replaced.
     */
    static String fixUrl(String s){if(s==null)return"";StringBuilder r=new StringBuilder(s.length()+64);try{for(byte b:s.getBytes("UTF-8")){int c=b&0xff;if(c<128&&"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#@!$&'()*+,;=%".indexOf(c)>=0)r.append((char)c);else if(c<128&&c=='[')r.append("%5B");else if(c<128&&c==']')r.append("%5D");else{r.append('%');r.append(Character.forDigit((c>>4)&0xf,16));r.append(Character.forDigit(c&0xf,16));}}}catch(Exception e){return s.replace(" ","%20").replace("[","%5B").replace("]","%5D");}return r.toString();}

    /**
     * The script is prefixed with window. and run on the main thread; it is dropped when no web
     * view exists.
     */
    void callJs(final String js){ if(MainActivity.sWeb==null)return; ui.post(()->{try{MainActivity.sWeb.evaluateJavascript("window."+js,null);}catch(Exception e){}}); }

    /**
     * Removing the task stops the service only when nothing is playing.
     */
    @Override public void onTaskRemoved(Intent r){ if(!isPlayingRaw()) stopAll(); super.onTaskRemoved(r);}
    @Override public IBinder onBind(Intent i){return null;}
    /**
     * Stats are flushed before stopMp clears mPlaying, and the stat loop is removed so it no
     * longer runs after destruction.
     */
    @Override public void onDestroy(){flushNativeStats();statHandler.removeCallbacksAndMessages(null); stopMp(); try{if(noisy!=null)unregisterReceiver(noisy);}catch(Exception e){} try{if(session!=null)session.release();}catch(Exception e){} try{am.abandonAudioFocus(focusListener);}catch(Exception e){} inst=null; super.onDestroy();}
}
