package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringPropType10 : () -> KType {
  /**
   * Equal to the type from NullableStringPropType1: nullable String.
   */
  override fun invoke(): KType = typeOf<String?>()
}
