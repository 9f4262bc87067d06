/*
 * A predicate that is true for any IOException, including connect, TLS and HTTP timeout
 * exceptions.
 */
package de.braretix.ai.business

import java.io.IOException

/** Matches I/O failures. */
internal object IoExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is IOException
}
