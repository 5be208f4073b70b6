/*
 * Returns the KType of Float, built at runtime with typeOf.
 */
package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekToPositionFloatType : () -> KType {
    override fun invoke(): KType {
        return typeOf<Float>()
    }
}
