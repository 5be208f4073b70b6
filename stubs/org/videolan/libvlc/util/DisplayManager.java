// Stand-in for LibVLC's DisplayManager (org.videolan.android:libvlc-all 3.6.0): only its type, which
// MediaPlayer.attachViews takes; the player view passes null.
package org.videolan.libvlc.util;

public class DisplayManager {
}
