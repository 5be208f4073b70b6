package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SubtitleTrackPropType : () -> KType {
  /**
   * Equal to the type from VolumePropType: nullable Int.
   */
  override fun invoke(): KType = typeOf<Int?>()
}
