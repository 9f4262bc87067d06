package de.braretix.ai.business

import java.net.http.HttpConnectTimeoutException

/** Matches Java HTTP client connect timeouts. */
internal object HttpConnectTimeoutExceptionMatcher : (Any?) -> Boolean {
    /**
     * Matches only connect timeouts, not request timeouts from the client.
     */
    override fun invoke(exception: Any?): Boolean =
        exception is HttpConnectTimeoutException
}
