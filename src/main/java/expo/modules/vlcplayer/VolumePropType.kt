/*
 * Supplies the runtime KType of a nullable Int, built with reified typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VolumePropType : () -> KType {
  override fun invoke(): KType = typeOf<Int?>()
}
