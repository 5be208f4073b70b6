/*
 * Passes the flag to setPlayInBackground, so a null value counts as false.
 */
package expo.modules.vlcplayer

object PlayInBackgroundProp : (VlcPlayerView, Boolean?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Boolean?) {
        view.setPlayInBackground(value ?: false)
    }
}
