/*
 * Passes the flag to setPausedProp, so a null value counts as false.
 */
package expo.modules.vlcplayer

object PausedProp : (VlcPlayerView, Boolean?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Boolean?) {
        view.setPausedProp(value ?: false)
    }
}
