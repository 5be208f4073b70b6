// Stand-in for LibVLC's ILibVLC (org.videolan.android:libvlc-all 3.6.0), whose native code can't
// load on a JVM: only what the player view calls, with the real signatures.
package org.videolan.libvlc.interfaces;

/** A LibVLC instance that players and media are made from. */
public interface ILibVLC {
}
