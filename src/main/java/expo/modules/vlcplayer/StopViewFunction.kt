/*
 * Casts the first argument to VlcPlayerView and stops it; an empty array, a null first argument or
 * another type throws.
 */
package expo.modules.vlcplayer

internal object StopViewFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    (args[0] as VlcPlayerView).stop()
  }
}
