/*
 * Returns the KType of VlcPlayerView, built at runtime with typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekToPositionViewType : () -> KType {
    override fun invoke(): KType {
        return typeOf<VlcPlayerView>()
    }
}
