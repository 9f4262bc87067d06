/*
 * A source attached to a chat message, with a reference number, source id and title.
 */
package de.braretix.ai.model

import java.time.Instant

data class ChatMessageSource(
    val refId: RefId,
    val refNum: Int,
    val sourceId: String,
    val title: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)
