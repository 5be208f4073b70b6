package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableIntPropType7 : () -> KType {
  /**
   * Equal to the type from NullableIntPropType4: nullable Int.
   */
  override fun invoke(): KType = typeOf<Int?>()
}
