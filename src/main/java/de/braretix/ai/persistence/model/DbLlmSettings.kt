/*
 * JPA entity holding LLM provider settings in llm_settings, one row per tenant because tenantId is
 * the primary key. A row stores the provider id, an optional URL, an API key, a model name and the
 * API mode to use.
 */
package de.braretix.ai.persistence.model

import de.braretix.ai.model.LlmApiMode
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener

/**
 * apiMode is stored as the enum constant's name and defaults to CHAT_COMPLETIONS;
 * useRecommendedModel defaults to false. Timestamps start null so an instance can be built before
 * saving, when the auditing listener fills them to satisfy the non-null columns.
 */
@Entity
@Table(name = "llm_settings")
@EntityListeners(AuditingEntityListener::class)
class DbLlmSettings(
    @Id
    @Column(nullable = false)
    var tenantId: UUID,
    @Column(name = "provider_id", nullable = false)
    var providerId: String,
    @Column var url: String?,
    @Column(nullable = false) var apiKey: String,
    @Column(nullable = false) var model: String,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    var apiMode: LlmApiMode = LlmApiMode.CHAT_COMPLETIONS,
    @Column(nullable = false) var useRecommendedModel: Boolean = false,
    @CreatedDate
    @Column(nullable = false, updatable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var createdAt: Instant? = null,
    @LastModifiedDate
    @Column(nullable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var updatedAt: Instant? = null,
)
