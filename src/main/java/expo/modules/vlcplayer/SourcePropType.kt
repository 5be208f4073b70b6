/*
 * Supplies the runtime KType of a nullable String, built with reified typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SourcePropType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
