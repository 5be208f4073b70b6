// Stand-in for LibVLC's MediaPlayer (org.videolan.android:libvlc-all 3.6.0), whose native code can't
// load on a JVM: only what the player view calls, with the real signatures. It keeps the state that
// calls set and sends the matching Event to the listener on the main looper, as the real one does.
// What only decoding a stream would give (length, tracks, buffering, end, errors) is empty or zero
// until the example or a test plays the stream's part through the "stream" members.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Plays one media at a time and reports its state through events. */
public class MediaPlayer {
    /** Stand-in side: every player made, newest last. */
    public static final List<MediaPlayer> created = new ArrayList<>();

    /** An event of the player; type is one of the constants. */
    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;

        public final int type;
        private final long arg1;
        private final float argf1;

        protected Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public float getPositionChanged() {
            return argf1;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** An audio, video or subtitle track. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        /** Public here so that the stream's side can make tracks. */
        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL
    }

    private final ILibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private IMedia media;
    private VLCVideoLayout layout;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private boolean playing;
    private boolean ended;
    private boolean released;
    private long time;
    private float position;
    private long length;
    private float rate = 1f;
    private int volume = 100;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private TrackDescription[] audioTracks;
    private TrackDescription[] spuTracks;

    public MediaPlayer(ILibVLC libVLC) {
        this.libVLC = libVLC;
        created.add(this);
    }

    public ILibVLC getLibVLC() {
        return libVLC;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        layout = surfaceFrame;
    }

    public void detachViews() {
        layout = null;
    }

    public void setVideoScale(ScaleType type) {
        videoScale = type;
    }

    public ScaleType getVideoScale() {
        return videoScale;
    }

    public void setMedia(IMedia media) {
        this.media = media;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    /** From the end, plays again from the start, as libvlc does. */
    public void play() {
        if (media == null || playing || released) return;
        if (ended) {
            ended = false;
            time = 0;
            position = 0f;
        }
        playing = true;
        post(Event.Playing, 0, 0f);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused, 0, 0f);
    }

    public void stop() {
        if (media == null || released) return;
        playing = false;
        ended = false;
        time = 0;
        position = 0f;
        post(Event.Stopped, 0, 0f);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public long setTime(long time) {
        this.time = time;
        if (length > 0) position = (float) time / length;
        post(Event.TimeChanged, time, 0f);
        post(Event.PositionChanged, 0, position);
        return 0;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
        time = (long) (position * length);
        post(Event.PositionChanged, 0, position);
        post(Event.TimeChanged, time, 0f);
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public final void release() {
        released = true;
        playing = false;
        listener = null;
    }

    public boolean isReleased() {
        return released;
    }

    /** Stand-in side: the length that decoding the stream would give. */
    public void setStreamLength(long length) {
        this.length = length;
    }

    /** Stand-in side: the stream's tracks appear, as libvlc reports them with ESAdded. */
    public void setStreamTracks(TrackDescription[] audio, TrackDescription[] spu) {
        audioTracks = audio;
        spuTracks = spu;
        post(Event.ESAdded, 0, 0f);
    }

    /**
     * Stand-in side: what the stream does on its own. Buffering takes its percentage and
     * TimeChanged the new time in ms as [value]; EndReached and EncounteredError end playback.
     */
    public void streamEvent(int type, float value) {
        if (type == Event.EndReached || type == Event.EncounteredError) {
            playing = false;
            ended = type == Event.EndReached;
        }
        if (type == Event.TimeChanged) {
            setTime((long) value);
        } else {
            post(type, 0, value);
        }
    }

    private void post(int type, long arg1, float argf1) {
        Event event = new Event(type, arg1, argf1);
        mainHandler.post(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(event);
        });
    }
}
