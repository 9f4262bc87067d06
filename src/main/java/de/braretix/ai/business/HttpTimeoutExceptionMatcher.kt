/*
 * A predicate that is true for HttpTimeoutException, including its subclass
 * HttpConnectTimeoutException; null gives false.
 */
package de.braretix.ai.business

import java.net.http.HttpTimeoutException

/** Matches Java HTTP client timeouts. */
internal object HttpTimeoutExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is HttpTimeoutException
}
