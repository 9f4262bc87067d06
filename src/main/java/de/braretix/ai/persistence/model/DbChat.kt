/*
 * Maps one chat row, keyed by a caller-supplied UUID and scoped to a tenant and an owner, with
 * audited creation and change times.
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
 * With JPA auditing active, the listener sets createdAt on insert and updatedAt on every save;
 * updatable=false keeps later createdAt changes out of the database.
 */
@Entity
@Table(name = "chat")
@EntityListeners(AuditingEntityListener::class)
class DbChat(
        @Id
        var id: UUID,
        @Column(name = "tenant_id", nullable = false)
        var tenantId: UUID,
        var name: String,
        var owner: Long,
        @Column(nullable = false, updatable = false)
        @CreatedDate
        var createdAt: Instant,
        @Column(nullable = false)
        @LastModifiedDate
        var updatedAt: Instant,
)
