/*
 * A predicate that is true only for SocketTimeoutException or its subclasses; null gives false.
 */
package de.braretix.ai.business

import java.net.SocketTimeoutException

/** Matches socket timeouts. */
internal object SocketTimeoutExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is SocketTimeoutException
}
