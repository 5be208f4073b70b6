/*
 * Passes the option list to setVlcOptions, using an empty list when it is null.
 */
package expo.modules.vlcplayer

object VlcOptionsProp : (VlcPlayerView, List<String>?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: List<String>?) {
        view.setVlcOptions(value ?: emptyList())
    }
}
