/*
 * Passes the flag to setRepeatMode, so a null value counts as false.
 */
package expo.modules.vlcplayer

object RepeatModeProp : (VlcPlayerView, Boolean?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Boolean?) {
        view.setRepeatMode(value ?: false)
    }
}
