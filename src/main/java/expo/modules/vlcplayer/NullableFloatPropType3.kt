package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableFloatPropType3 : () -> KType {
  /**
   * The KType is marked nullable, so Float and null both match.
   */
  override fun invoke(): KType = typeOf<Float?>()
}
