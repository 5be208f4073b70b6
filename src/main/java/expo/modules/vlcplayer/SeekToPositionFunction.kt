/*
 * Unpacks the view from args[0] and a Number from args[1], then calls seekToPosition.
 */
package expo.modules.vlcplayer

class SeekToPositionFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        val view = args[0] as VlcPlayerView
        // Any Number is accepted here, so an Int such as 1 becomes 1.0f.
        val position = (args[1] as Number).toFloat()
        view.seekToPosition(position)
    }
}
