// Stand-in for Expo's UseCSSProps decorator (expo-modules-core). Styling is the host's rendering,
// which does not run here, so it does nothing.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
}
