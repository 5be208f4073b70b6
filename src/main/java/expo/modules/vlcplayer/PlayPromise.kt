package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

class PlayPromise : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Promise-variant path: the view is args[0]; the promise is resolved after the call
        (args[0] as VlcPlayerView).play()
        promise.resolve(null)
    }
}
