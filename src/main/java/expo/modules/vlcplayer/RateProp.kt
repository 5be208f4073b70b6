/*
 * Passes the rate to setRate, using 1f when it is null.
 */
package expo.modules.vlcplayer

object RateProp : (VlcPlayerView, Float?) -> Unit {
    override fun invoke(view: VlcPlayerView, value: Float?) {
        view.setRate(value ?: 1f)
    }
}
