/*
 * Supplies the runtime KType of a nullable Float each time it is invoked.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object RatePropType : () -> KType {
  override fun invoke(): KType = typeOf<Float?>()
}
