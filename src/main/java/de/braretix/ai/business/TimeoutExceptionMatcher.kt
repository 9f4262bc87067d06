/*
 * A predicate that is true only for java.util.concurrent.TimeoutException and its subclasses; null
 * gives false.
 */
package de.braretix.ai.business

import java.util.concurrent.TimeoutException

/** Matches concurrent timeouts. */
internal object TimeoutExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is TimeoutException
}
