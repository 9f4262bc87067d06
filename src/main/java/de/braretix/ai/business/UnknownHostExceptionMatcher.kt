package de.braretix.ai.business

import java.net.UnknownHostException

/** Matches DNS failures for unknown hosts. */
internal object UnknownHostExceptionMatcher : (Any?) -> Boolean {
    /**
     * Null and non-exceptions give false; subclasses of UnknownHostException match.
     */
    override fun invoke(exception: Any?): Boolean =
        exception is UnknownHostException
}
