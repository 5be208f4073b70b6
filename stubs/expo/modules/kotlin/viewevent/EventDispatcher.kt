// Stand-in for Expo's view EventDispatcher (expo-modules-core): `val onX by EventDispatcher()`
// gives a view a callback that sends the event named like the property to JS.
package expo.modules.kotlin.viewevent

import android.util.Log
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/**
 * Sends a view event through the view's host, if its definition lists the event.
 */
class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit = { body ->
    if (property.name in thisRef.definedEvents) {
      thisRef.appContext.onEvent(thisRef, property.name, body)
    } else {
      Log.w("EventDispatcher", "${property.name} is not in the view's Events; not dispatched")
    }
  }
}
