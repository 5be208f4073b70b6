// Stand-in for LibVLC's LibVLC (org.videolan.android:libvlc-all 3.6.0), whose native code can't
// load on a JVM: only what the player view calls, with the real signatures.
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

/** A LibVLC instance made with LibVLC's command-line options. */
public class LibVLC implements ILibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    /** Stand-in side: the options it was made with. */
    public List<String> getOptions() {
        return options;
    }

    /** Nothing native to free here. */
    public final void release() {
    }
}
