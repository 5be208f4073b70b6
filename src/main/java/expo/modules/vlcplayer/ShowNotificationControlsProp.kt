/*
 * Passes the flag to setShowNotificationControls, so a null value counts as false.
 */
package expo.modules.vlcplayer

object ShowNotificationControlsProp : (VlcPlayerView, Boolean?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Boolean?) {
        view.setShowNotificationControls(value ?: false)
    }
}
