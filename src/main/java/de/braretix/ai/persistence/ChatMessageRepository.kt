/*
 * Stores chat messages by UUID and pages through one chat's messages newest first, so page zero
 * holds the latest.
 */
package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChatMessage
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface ChatMessageRepository : JpaRepository<DbChatMessage, UUID> {
    fun findByChatIdOrderByCreatedAtDesc(chatId: UUID, pageable: Pageable): Page<DbChatMessage>
}
