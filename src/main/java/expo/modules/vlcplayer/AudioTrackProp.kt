/*
 * Passes the track index to setAudioTrackProp, using -1 when it is null.
 */
package expo.modules.vlcplayer

object AudioTrackProp : (VlcPlayerView, Int?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Int?) {
        view.setAudioTrackProp(value ?: -1)
    }
}
