/*
 * Supplies the runtime KType of a nullable Boolean, built with reified typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PausedPropType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean?>()
}
