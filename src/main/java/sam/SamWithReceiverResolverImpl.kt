/*
 * Takes a storage manager and a set of resolvers, stores the resolvers, and keeps one value
 * obtained from the storage manager at construction.
 */
package sam

import kotlin.reflect.jvm.internal.impl.storage.StorageManager

class SamWithReceiverResolverImpl(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SamWithReceiverResolver {
    private val functionTypesForSamInterfaces = storageManager.b()
}
