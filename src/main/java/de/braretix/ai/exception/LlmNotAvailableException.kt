package de.braretix.ai.exception

/**
 * Exception thrown when the LLM service is not available.
 */
class LlmNotAvailableException(message: String) : RuntimeException(message)
