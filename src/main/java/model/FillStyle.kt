/*
 * Fill styles keyed by lowercase text; fromString lowercases input and returns null when nothing
 * matches.
 */
package model

    enum class FillStyle(private val value: String)
    {
        SOLID("solid");

        fun getValue() = value

        companion object
        {
            fun fromString(value: String?): FillStyle? {
                return FillStyle.entries.find { it.value == value?.lowercase() }
            }
        }
    }
