/*
 * Serialized form of enum entries that stores only the enum class, and on deserialization rebuilds
 * the list from that class's constants.
 */
package app.enums

import java.io.Serializable

internal class EnumEntriesSerialized<E : Enum<E>>(entries: Array<E>) : Serializable {

    private val enumClass = entries.javaClass.componentType as Class<E>

    private fun readResolve(): Any = enumEntries(enumClass.enumConstants)

    private companion object {
        private const val serialVersionUID: Long  = 0L
    }
}
