package de.braretix.ai.controller.model

import de.braretix.ai.model.ChatMessageId
import de.braretix.ai.model.ChatMessageType
import java.time.Instant

/**
 * Represents a message in a chat.
 *
 * @property id The unique identifier of the message.
 * @property message The content of the message.
 * @property messageType The type of the message.
 * @property sources The list of sources referenced in the message.
 * @property createdAt The timestamp of when the message was created.
 * @property updatedAt The timestamp of when the message was last updated.
 */
data class ChatMessageDto(
    val id: ChatMessageId,
    val message: String,
    val messageType: ChatMessageType,
    val sources: List<ChatMessageSourceDto>,
    val createdAt: Instant,
    val updatedAt: Instant,
)
