package app.enums

/**
 * Returns an immutable list of enum entries provided by [entries].
 *
 * If [entries] is composed of entries whose ordinal is not equal to their position within the array,
 * then a traversal of the returned list results in wrong order.
 */
public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
