package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChatMessage
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Saving a message also saves its sources, because DbChatMessage cascades every operation to them.
 */
internal interface ChatMessageRepository : JpaRepository<DbChatMessage, UUID>
