/*
 * A predicate that is true for Jackson processing exceptions and their subclasses; null gives
 * false.
 */
package de.braretix.ai.business

import com.fasterxml.jackson.core.JacksonException

/** Matches Jackson processing exceptions. */
internal object JacksonExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is JacksonException
}
