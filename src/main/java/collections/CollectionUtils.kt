package collections

import kotlin.reflect.jvm.internal.impl.resolve.scopes.h_2
import kotlin.reflect.jvm.internal.impl.utils.f_2

abstract class CollectionUtils
{
	companion object
	{
		@JvmStatic
		fun merge(left: Collection<*>?, right: Collection<*>): Collection<Any?>?
		{
			// if right is empty, return left
			if (right.isEmpty()) return left as Collection<Any?>?

			// if left is not set, return right
			if (null === left) return right as Collection<Any?>

			// if left is of type set
			if (left is java.util.LinkedHashSet<*>)
			{
				// add right into left set and return left
				(left as java.util.LinkedHashSet<Any?>).addAll(right)
				// The caller's set is changed in place and also returned.
				return left
			}
			else
			{
				// otherwise convert left into a set first
				// this makes sure that the order is the same
				val result = java.util.LinkedHashSet<Any?>(left)

				// add the right collection
				result.addAll(right)
				// Duplicates are dropped and left's order comes first, e.g. [1, 2, 2] and [2, 3]
				// give [1, 2, 3].
				return result
			}
		}//merge

		@JvmStatic
		fun filterNonEmpty(scopes: Iterable<*>): f_2
		{
			val result = f_2()
			for (scope in scopes) {
                // Null elements are skipped; a non-null element that is not h_2 throws
                // ClassCastException.
                if ((scope as h_2?) != null) {
                    // Compared by identity, so only that exact instance is left out.
                    if (scope !== h_2.b_2) {
                        result.add(scope)
                    }
                }
            }
			return result
		}
	}
}
