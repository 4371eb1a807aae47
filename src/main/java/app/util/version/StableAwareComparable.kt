package app.util.version

abstract class StableAwareComparable : Comparable<StableAwareComparable> {
    abstract val version: Version
    abstract val isPrerelease: Boolean

    override fun compareTo(other: StableAwareComparable): Int {
        val result = this.version.compareTo(other.version)
        return when {
            result != 0 -> result
            !this.isPrerelease && other.isPrerelease -> 1 // stable (this) ranks above prerelease (other)
            this.isPrerelease && !other.isPrerelease -> -1 // prerelease (this) ranks below stable (other)
            else -> result
        }
    }
}
