// Stand-in for Expo's AppContext (expo-modules-core): the host that creates modules and views and
// carries their events to JavaScript. Here the host is the example or a test.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

/**
 * What a module reaches of its host: the React context, and where its events go.
 */
class AppContext(val reactContext: Context?) {
  /** Host side: receives every event that a module or a view sends, with its sender. */
  var onEvent: (sender: Any, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> }

  /** Host side: makes [module] this context's, reads its definition and runs its OnCreate. */
  fun install(module: Module): ModuleDefinitionBuilder {
    module.appContext = this
    return module.definition().also { it.hook("OnCreate") }
  }
}
