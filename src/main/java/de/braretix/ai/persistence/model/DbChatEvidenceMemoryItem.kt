/*
 * Maps one evidence item remembered for a chat to a row of chat_evidence_memory_item. Each row
 * holds the item's provider and source identity, title, optional uri and content. It also keeps a
 * usage count and timestamps for when the item was first seen, last seen and last used. Spring
 * Data auditing fills in createdAt and updatedAt.
 */
package de.braretix.ai.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * The auditing listener sets createdAt on insert and updatedAt on each save. createdAt is excluded
 * from SQL updates, so its first value stays.
 */
@Entity
@Table(name = "chat_evidence_memory_item")
@EntityListeners(AuditingEntityListener::class)
class DbChatEvidenceMemoryItem(
    @Id
    var id: UUID,
    @Column(nullable = false)
    var chatId: UUID,
    @Column(nullable = false)
    var refId: String,
    @Column(nullable = false)
    var providerId: String,
    @Column(nullable = false)
    var sourceId: String,
    @Column(nullable = false)
    var title: String,
    @Column
    var uri: String?,
    @Column(nullable = false)
    var content: String,
    @Column(nullable = false)
    var timesUsed: Int,
    @Column(nullable = false)
    var firstSeenAt: Instant,
    @Column(nullable = false)
    var lastSeenAt: Instant,
    @Column(nullable = false)
    var lastUsedAt: Instant,
    @Column(nullable = false, updatable = false)
    @CreatedDate
    var createdAt: Instant,
    @Column(nullable = false)
    @LastModifiedDate
    var updatedAt: Instant,
)
