/*
 * Wraps a Uuid's two long halves in a SerializedUuid for serialization.
 */
package uuid

internal fun toSerializable(uuid: Uuid): Any = SerializedUuid(uuid.mostSignificantBits, uuid.leastSignificantBits)
