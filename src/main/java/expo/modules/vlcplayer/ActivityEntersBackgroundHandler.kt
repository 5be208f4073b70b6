/*
 * Forwards each invocation, with no arguments, to VlcPlayerView.handleAllBackground.
 */
package expo.modules.vlcplayer

class ActivityEntersBackgroundHandler : () -> Unit {
    override fun invoke() {
        VlcPlayerView.handleAllBackground()
    }
}
