/*
 * Holds an entry's nfKey, nfPort and nfSticky, each nullable; only nfKey can be reassigned.
 */
package app.model

data class Entry(
    var nfKey: String?,
    val nfPort: Int?,
    val nfSticky: String?
)
