/*
 * Passes the track index to setSubtitleTrackProp, using -1 when it is null.
 */
package expo.modules.vlcplayer

object SubtitleTrackProp : (VlcPlayerView, Int?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Int?) {
        view.setSubtitleTrackProp(value ?: -1)
    }
}
