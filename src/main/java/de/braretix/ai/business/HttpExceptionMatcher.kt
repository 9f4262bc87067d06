/*
 * A predicate that is true only for LangChain4j HttpException instances, subclasses included; null
 * gives false.
 */
package de.braretix.ai.business

import dev.langchain4j.exception.HttpException

/** Matches LangChain4j HTTP exceptions. */
internal object HttpExceptionMatcher : (Any?) -> Boolean {
    override fun invoke(exception: Any?): Boolean =
        exception is HttpException
}
