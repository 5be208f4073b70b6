/*
 * Passes the map to setMetadata, using an empty map when it is null.
 */
package expo.modules.vlcplayer

object MetadataProp : (VlcPlayerView, Map<String, String>?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Map<String, String>?) {
        view.setMetadata(value ?: emptyMap())
    }
}
