/*
 * Turns a function into a DataStore corruption handler whose replacement value is the function's
 * result for the exception.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class ProduceNewDataAdapter<T>(
    private val produceNewData: (CorruptionException) -> T
) : CorruptionHandler<T> {

    override suspend fun handleCorruption(ex: CorruptionException): T {
        return this.produceNewData(ex)
    }
}
