/*
 * JPA entity for one source cited by a chat message, stored in chat_message_source with a
 * reference id, source id and title. Its key combines the owning message id with a reference
 * number, so one message can hold several numbered sources.
 */
package de.braretix.ai.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.FetchType
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.MapsId
import jakarta.persistence.Table
import java.time.Instant
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * MapsId fills id.chatMessageId from chatMessage, so the key and the lazy join share
 * chat_message_id. The auditing listener overwrites both timestamps on save and update, yet the
 * constructor still demands values.
 */
@Entity
@Table(name = "chat_message_source")
@EntityListeners(AuditingEntityListener::class)
class DbChatMessageSource(
    @EmbeddedId
    var id: DbChatMessageSourceId,
    @ManyToOne(fetch = FetchType.LAZY)
    @MapsId("chatMessageId")
    @JoinColumn(name = "chat_message_id")
    var chatMessage: DbChatMessage,
    @Column(nullable = false) var refId: String,
    @Column(nullable = false) var sourceId: String,
    @Column(nullable = false) var title: String,
    @CreatedDate
    @Column(nullable = false, updatable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var createdAt: Instant,
    @LastModifiedDate
    @Column(nullable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var updatedAt: Instant,
)
