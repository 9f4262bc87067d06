/*
 * A predicate that is true only for ConnectException or its subclasses; null gives false.
 */
package de.braretix.ai.business

import java.net.ConnectException

/** Matches socket connect failures. */
internal object ConnectExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is ConnectException
}
