/*
 * Supplies the runtime KType of a nullable list of Strings, keeping the element type.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VlcOptionsPropType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>?>()
}
