package de.braretix.ai.controller.model

/**
 * Represents a request to stream a generated response using a system prompt.
 *
 * @property systemPrompt the system prompt used for the generation.
 * @property prompt The prompt to generate a response to.
 */
data class GenerateStreamRequest(
    val systemPrompt: String,
    val prompt: String,
) {
    /**
     * Returns null when valid, otherwise one error message.
     */
    fun validate(): String? =
        when {
            // Checked in order, so when both are blank only the systemPrompt message is returned.
            systemPrompt.isBlank() -> "systemPrompt must not be blank"
            prompt.isBlank() -> "prompt must not be blank"
            else -> null
        }
}
