/*
 * Converts a chat between its database row, the domain Chat and the API ChatDto; the row holds raw
 * ids that the domain wraps in ChatId, TenantId and ProfileId, and toDbChat unwraps them again.
 */
package de.braretix.ai.mapping

import de.braretix.ai.controller.model.ChatDto
import de.braretix.ai.model.Chat
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.TenantId
import de.braretix.ai.persistence.model.DbChat

fun DbChat.toChat(): Chat =
    Chat(
        id = ChatId(id),
        tenantId = TenantId(tenantId),
        name = name,
        owner = ProfileId(owner),
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

/**
 * Tenant and owner are left out of the DTO.
 */
fun Chat.toDto(): ChatDto =
    ChatDto(
        id = id,
        name = name,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

fun Chat.toDbChat(): DbChat =
    DbChat(
        id = id.id,
        tenantId = tenantId.id,
        name = name,
        owner = owner.id,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
