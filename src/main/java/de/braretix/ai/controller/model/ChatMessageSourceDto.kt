package de.braretix.ai.controller.model

/**
 * Represents a source referenced in a chat message.
 *
 * @property sourceId The unique identifier of the source.
 * @property refNum The reference number of the source within the message.
 * @property title The title of the source document.
 * @property uri The URI of the source document.
 */
data class ChatMessageSourceDto(
    val sourceId: String,
    val refNum: Int,
    val title: String,
    val uri: String,
)
