package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

class PausePromise : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Promise-variant path: the promise itself stands in for the view argument
        ((promise as Any) as VlcPlayerView).pause()
    }
}
