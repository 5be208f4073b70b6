/*
 * Passes the flag to setMuted, so a null value counts as false.
 */
package expo.modules.vlcplayer

object MutedProp : (VlcPlayerView, Boolean?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Boolean?) {
        view.setMuted(value ?: false)
    }
}
