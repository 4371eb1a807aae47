/*
 * Looks up Throwable's suppressed-exception methods by reflection and uses them to attach one
 * exception to another, and supplies a default strategy factory.
 */
package app.util.throwable

import app.strategy.DefaultStrategy
import app.strategy.Strategy
import java.lang.reflect.Method

abstract class ThrowableSuppressor {
    open fun addSuppressedException(cause: Throwable, exception: Throwable) {
        runCatching {
            // If no matching method was found the call is skipped, and any failure from invoking
            // it is rethrown.
            SuppressMethods.addSuppressed?.invoke(cause, exception)
        }.onFailure { t ->
            throw t
        }
    }

    open fun createStrategy(): Strategy = DefaultStrategy()

    private object SuppressMethods {
        private val methods = Throwable::class.java.methods
        val addSuppressed: Method? = methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.last() == Throwable::class.java
        }
        val getSuppressed: Method? = methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }
}
