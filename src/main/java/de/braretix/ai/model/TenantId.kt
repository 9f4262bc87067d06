/*
 * Tenant identifier built from a UUID or a string and tagged IdType.TENANT; it converts to the
 * search module's TenantId by passing on its id.
 */
package de.braretix.ai.model

import java.util.UUID

class TenantId : AbstractUUID {
    constructor(id: UUID) : super(id)
    constructor(id: String) : super(id)

    override fun type() = IdType.TENANT

    fun toSearchTenantId(): de.braretix.search.shared.model.TenantId {
        return de.braretix.search.shared.model.TenantId(id)
    }
}
