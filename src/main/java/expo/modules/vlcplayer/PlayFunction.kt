/*
 * Casts args[0] to VlcPlayerView and calls play, so it throws if that cast fails.
 */
package expo.modules.vlcplayer

class PlayFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        (args[0] as VlcPlayerView).play()
    }
}
