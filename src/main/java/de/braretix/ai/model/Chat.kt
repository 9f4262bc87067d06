package de.braretix.ai.model

import java.time.Instant

/**
 * Domain representation of a chat.
 */
data class Chat(
    val id: ChatId,
    val tenantId: TenantId,
    val name: String,
    val owner: ProfileId,
    val createdAt: Instant,
    val updatedAt: Instant
)
