/*
 * Supplies the non-nullable runtime KType of VlcPlayerView, built with reified typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VlcPlayerViewTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<VlcPlayerView>()
}
