/*
 * Maps one message of a chat, holding its text, its type stored by enum name, and the set of
 * sources saved and deleted along with it.
 */
package de.braretix.ai.persistence.model

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * chatId is a plain column, not a relation to DbChat; sources are owned by their chatMessage
 * field, so each source must point back here, and removing one from the set deletes its row.
 * Renaming a DbMessageType constant breaks existing rows.
 */
@Entity
@Table(name = "chat_message")
@EntityListeners(AuditingEntityListener::class)
class DbChatMessage(
        @Id
        var id: UUID,
        @Column(name = "chat_id", nullable = false)
        var chatId: UUID,
        var message: String,
        @Enumerated(EnumType.STRING)
        @Column(name = "message_type", nullable = false)
        var messageType: DbMessageType,
        @OneToMany(cascade = [CascadeType.ALL], orphanRemoval = true, mappedBy = "chatMessage")
        var sources: MutableSet<DbChatMessageSource> = mutableSetOf(),
        @Column(nullable = false, updatable = false)
        @CreatedDate
        var createdAt: Instant,
        @Column(nullable = false)
        @LastModifiedDate
        var updatedAt: Instant,
)
