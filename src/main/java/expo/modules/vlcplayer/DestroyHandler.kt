/*
 * A zero-argument callback whose invoke body is empty, so calling it does nothing.
 */
package expo.modules.vlcplayer

class DestroyHandler : () -> Unit {
    override fun invoke() {
    }
}
