/*
 * Passes the source string to setSource unchanged, including when it is null.
 */
package expo.modules.vlcplayer

object SourceProp : (VlcPlayerView, String?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: String?) {
        view.setSource(value)
    }
}
