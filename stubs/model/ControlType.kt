// Stands in for the QuaviFen waiting-room SDK's control type (outside code), written from QuavifenWebView,
// which hands `controller.getType().getValue()` to the page's setVWRControlType.
package model

enum class ControlType(private val value: String) {
    /** The key is given back as soon as the visitor is through the wait. */
    ENTRY("entry"),
    /** The key is held (refreshed) while the visitor uses the app and given back when the app closes. */
    SESSION("session");

    fun getValue() = value
}
