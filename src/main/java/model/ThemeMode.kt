/*
 * Theme modes keyed by lowercase text; fromString lowercases input, so "Black" gives BLACK,
 * unknown text null.
 */
package model

enum class ThemeMode(private val value: String)
{
    AUTO("auto"),
    BLACK("black"),
    WHITE("white");

    fun getValue() = value

    companion object
    {
        fun fromString(value: String?): ThemeMode?
        {
            return ThemeMode.entries.find { it.value == value?.lowercase() }
        }
    }
}
