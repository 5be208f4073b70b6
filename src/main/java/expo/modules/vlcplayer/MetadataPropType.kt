/*
 * Supplies the runtime KType of a nullable map from String keys to String values.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MetadataPropType : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, String>?>()
}
