package de.braretix.ai.controller.model

import jakarta.validation.constraints.Size

/**
 * Represents a request to chat with the AI assistant.
 *
 * @property message The message to send to the AI assistant.
 */
data class ChatRequestDto(
    @field:Size(max = 10000)
    val message: String,
)
