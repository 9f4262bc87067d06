/*
 * A predicate that is true for SSLException and subclasses such as SSLHandshakeException; null
 * gives false.
 */
package de.braretix.ai.business

import javax.net.ssl.SSLException

/** Matches TLS failures. */
internal object SslExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is SSLException
}
