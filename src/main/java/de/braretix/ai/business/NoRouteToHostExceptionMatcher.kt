/*
 * A predicate that is true only for NoRouteToHostException or its subclasses; null gives false.
 */
package de.braretix.ai.business

import java.net.NoRouteToHostException

/** Matches network routing failures. */
internal object NoRouteToHostExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is NoRouteToHostException
}
