/*
 * Passes the mode string to setVideoScaleMode, using "fit" when it is null.
 */
package expo.modules.vlcplayer

object VideoScaleModeProp : (VlcPlayerView, String?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: String?) {
        view.setVideoScaleMode(value ?: "fit")
    }
}
