/*
 * Maps exceptions thrown from Spring MVC controllers to HTTP statuses with a map body that becomes
 * JSON, logging each at warn level. Each handler returns an "error" key holding the exception
 * message, or a fixed fallback when the message is null. Only the provider handler adds a second
 * key.
 */
package de.braretix.ai.config

import de.braretix.ai.exception.LlmNotAvailableException
import de.braretix.ai.exception.LlmProviderException
import de.braretix.ai.exception.NotFoundException
import de.braretix.ai.exception.PermissionDeniedException
import de.braretix.ai.exception.UnauthorizedException
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus

@Configuration
@ControllerAdvice
class ExceptionHandlerConfiguration {
    /**
     * An unavailable LLM maps to 503, kept apart from the 400 used for provider errors and invalid
     * arguments.
     */
    @ExceptionHandler(LlmNotAvailableException::class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    @ResponseBody
    fun handleLlmNotAvailable(e: LlmNotAvailableException): Map<String, String> {
        LOG.warn("LLM not available: {}", e.message)
        return mapOf("error" to (e.message ?: "LLM not available"))
    }

    @ExceptionHandler(LlmProviderException::class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    fun handleLlmProviderException(e: LlmProviderException): Map<String, String> {
        // Passing the exception as a trailing argument after two placeholders makes SLF4J log its
        // stack trace, while the other handlers log only the message.
        LOG.warn("LLM provider error ({}): {}", e.errorType, e.message, e)
        // errorDetail carries errorType's toString form, so its text follows however that type
        // renders itself.
        return mapOf(
            "error" to (e.message ?: "LLM provider error"),
            "errorDetail" to e.errorType.toString()
        )
    }

    /**
     * Catches IllegalArgumentException from any advised controller call and answers 400 with its
     * message.
     */
    @ExceptionHandler(IllegalArgumentException::class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    fun handleIllegalArgument(e: IllegalArgumentException): Map<String, String> {
        LOG.warn("Invalid request: {}", e.message)
        return mapOf("error" to (e.message ?: "Invalid request"))
    }

    @ExceptionHandler(UnauthorizedException::class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    fun handleUnauthorized(e: UnauthorizedException): Map<String, String> {
        LOG.warn("Unauthorized: {}", e.message)
        return mapOf("error" to (e.message ?: "Unauthorized"))
    }

    @ExceptionHandler(PermissionDeniedException::class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    fun handlePermissionDenied(e: PermissionDeniedException): Map<String, String> {
        LOG.warn("Permission denied: {}", e.message)
        return mapOf("error" to (e.message ?: "Permission denied"))
    }

    @ExceptionHandler(NotFoundException::class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    fun handleNotFound(e: NotFoundException): Map<String, String> {
        LOG.warn("Not found: {}", e.message)
        return mapOf("error" to (e.message ?: "Not found"))
    }

    /**
     * One logger, named after this class, is shared by all handlers.
     */
    companion object {
        private val LOG = LoggerFactory.getLogger(ExceptionHandlerConfiguration::class.java)
    }
}
