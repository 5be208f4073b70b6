package expo.modules.vlcplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of Int, built at runtime with typeOf.
 */
object SeekToIntType : () -> KType {
    override fun invoke(): KType {
        return typeOf<Int>()
    }
}
