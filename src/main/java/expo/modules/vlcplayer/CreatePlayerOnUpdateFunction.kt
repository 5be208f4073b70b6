/*
 * Casts the given view to VlcPlayerView and calls its createPlayer; any other view type throws a
 * ClassCastException.
 */
package expo.modules.vlcplayer

import android.view.View

internal object CreatePlayerOnUpdateFunction : (View) -> Unit {
  override fun invoke(view: View) {
    (view as VlcPlayerView).createPlayer()
  }
}
