package savedstate

import android.view.View

/**
 * Set the [SavedStateRegistryOwner] associated with this [View] by storing it as the
 * `R.id.view_tree_saved_state_registry_owner` tag via [View.setTag].
 */
fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) {
    // Passing null clears any owner stored under this tag.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
