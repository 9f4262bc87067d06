/*
 * One chat message: its text, author kind, attached sources, and creation and update timestamps.
 */
package de.braretix.ai.model

import java.time.Instant

data class ChatMessage(
    val id: ChatMessageId,
    val chatId: ChatId,
    val message: String,
    val messageType: ChatMessageType,
    val sources: Set<ChatMessageSource>,
    val createdAt: Instant,
    val updatedAt: Instant,
)
