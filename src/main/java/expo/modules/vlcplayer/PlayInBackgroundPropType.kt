package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PlayInBackgroundPropType : () -> KType {
  /**
   * Equal to the type from PausedPropType: nullable Boolean.
   */
  override fun invoke(): KType = typeOf<Boolean?>()
}
