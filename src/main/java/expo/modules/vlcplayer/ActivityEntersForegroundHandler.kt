/*
 * Forwards each invocation, with no arguments, to VlcPlayerView.handleAllForeground.
 */
package expo.modules.vlcplayer

class ActivityEntersForegroundHandler : () -> Unit {
    override fun invoke() {
        VlcPlayerView.handleAllForeground()
    }
}
