package de.braretix.ai.persistence

import de.braretix.ai.persistence.model.DbChatMessageSource
import de.braretix.ai.persistence.model.DbChatMessageSourceId
import org.springframework.data.jpa.repository.JpaRepository

/**
 * The key is the pair of message id and ref number, so each ref number appears at most once per
 * message.
 */
internal interface ChatMessageSourceRepository : JpaRepository<DbChatMessageSource, DbChatMessageSourceId>
