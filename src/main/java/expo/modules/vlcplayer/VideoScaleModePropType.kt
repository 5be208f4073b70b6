package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VideoScaleModePropType : () -> KType {
  /**
   * Equal to the type from SourcePropType: nullable String.
   */
  override fun invoke(): KType = typeOf<String?>()
}
