/*
 * Passes the string to setAudioMixingMode, using "interrupt" when it is null.
 */
package expo.modules.vlcplayer

object AudioMixingModeProp : (VlcPlayerView, String?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: String?) {
        view.setAudioMixingMode(value ?: "interrupt")
    }
}
