/*
 * JPA entity recording a status string per UUID in llm_settings_migration_state, with audited
 * creation and modification times.
 */
package de.braretix.ai.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EntityListeners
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
 * The status is a plain string rather than an enum, capped at 64 characters by the column. Both
 * timestamps start null, and the auditing listener sets them on insert and update.
 */
@Entity
@Table(name = "llm_settings_migration_state")
@EntityListeners(AuditingEntityListener::class)
class DbLlmSettingsMigrationState(
    @Id
    @Column(nullable = false)
    var id: UUID,
    @Column(nullable = false, length = 64) var status: String,
    @CreatedDate
    @Column(nullable = false, updatable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var createdAt: Instant? = null,
    @LastModifiedDate
    @Column(nullable = false)
    @JdbcTypeCode(SqlTypes.TIMESTAMP)
    var modifiedAt: Instant? = null,
)
