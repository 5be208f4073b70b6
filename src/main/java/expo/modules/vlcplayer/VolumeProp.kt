/*
 * Passes the volume to setVolumeProp, using 100 when it is null.
 */
package expo.modules.vlcplayer

object VolumeProp : (VlcPlayerView, Int?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Int?) {
        view.setVolumeProp(value ?: 100)
    }
}
