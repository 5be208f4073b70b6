// Stand-in for Expo's Promise (expo-modules-core): the host hands one to every AsyncFunction call.
package expo.modules.kotlin

/**
 * A JavaScript promise that a module function settles once.
 */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/**
 * Host side: a promise that keeps how it was settled, for the example and tests.
 */
class HostPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}
