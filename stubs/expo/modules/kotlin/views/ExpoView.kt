// Stand-in for Expo's ExpoView (expo-modules-core): the base of a native view that JS renders.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/**
 * A native view created by the host for a module's View definition.
 */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** Host side: the event names its definition lists; only these are dispatched. */
  var definedEvents: Set<String> = emptySet()
}
