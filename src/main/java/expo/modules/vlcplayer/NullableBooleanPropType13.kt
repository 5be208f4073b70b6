package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableBooleanPropType13 : () -> KType {
  /**
   * Equal to the type from NullableBooleanPropType2: nullable Boolean.
   */
  override fun invoke(): KType = typeOf<Boolean?>()
}
