package de.braretix.ai.controller.model

import de.braretix.ai.model.ChatId
import java.time.Instant

/**
 * Represents a chat session.
 *
 * @property id The unique identifier of the chat.
 * @property name The name of the chat.
 * @property createdAt The timestamp of when the chat was created.
 * @property updatedAt The timestamp of when the chat was last updated.
 */
data class ChatDto(
    val id: ChatId,
    val name: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)
