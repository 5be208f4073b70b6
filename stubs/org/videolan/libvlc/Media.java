// Stand-in for LibVLC's Media (org.videolan.android:libvlc-all 3.6.0), whose native code can't
// load on a JVM: only what the player view calls, with the real signatures.
package org.videolan.libvlc;

import android.net.Uri;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** A media at a URI. Its statistics stay null until the stream's side sets them. */
public class Media implements IMedia {
    private final Uri uri;
    private Stats stats;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public synchronized Uri getUri() {
        return uri;
    }

    @Override
    public Stats getStats() {
        return stats;
    }

    /** Stand-in side: the statistics that decoding the stream would give. */
    public void setStreamStats(Stats stats) {
        this.stats = stats;
    }

    /** Nothing native to free here. */
    public final void release() {
    }
}
