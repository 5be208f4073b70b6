/*
 * Unpacks the view from args[0] and a Number from args[1], then calls seekTo.
 */
package expo.modules.vlcplayer

class SeekToFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        val view = args[0] as VlcPlayerView
        // toInt truncates toward zero, so 2.9 becomes 2.
        val time = (args[1] as Number).toInt()
        view.seekTo(time)
    }
}
