package de.braretix.ai.exception

import de.braretix.ai.model.LlmProviderErrorType

/**
 * Exception thrown when an upstream provider rejects or fails a request.
 */
class LlmProviderException(
    val errorType: LlmProviderErrorType,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
