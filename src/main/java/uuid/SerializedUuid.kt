/*
 * Carries a Uuid through Java serialization as two longs; after reading them, readResolve makes
 * the stream return a Uuid from Uuid.fromLongs instead of this holder.
 */
package uuid

internal class SerializedUuid(
    private var mostSignificantBits: Long,
    private var leastSignificantBits: Long
) : java.io.Externalizable {
    /** Deserialization makes the holder through this public no-arg constructor; readExternal fills it. */
    constructor() : this(0L, 0L)

    private fun readResolve(): Any = Uuid.fromLongs(mostSignificantBits, leastSignificantBits)

    /**
     * Reads in the same order writeExternal writes: most significant bits first, then least.
     */
    override fun readExternal(input: java.io.ObjectInput) {
        mostSignificantBits = input.readLong()
        leastSignificantBits = input.readLong()
    }

    override fun writeExternal(output: java.io.ObjectOutput) {
        output.writeLong(mostSignificantBits)
        output.writeLong(leastSignificantBits)
    }

    companion object {
        @Suppress("ConstPropertyName")
        private const val serialVersionUID: Long = 0L
    }
}
