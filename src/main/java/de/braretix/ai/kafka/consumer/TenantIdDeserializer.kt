/*
 * Parses a record key into a TenantId. The key may be a bare UUID string or the two-part form
 * TENANT,<uuid>.
 */
package de.braretix.ai.kafka.consumer

import de.braretix.ai.model.TenantId
import org.apache.kafka.common.serialization.Deserializer
import java.io.IOException
import java.util.UUID

class TenantIdDeserializer : Deserializer<TenantId> {
    override fun deserialize(topic: String, data: ByteArray): TenantId {
        return try {
            val strData = String(data)
            val parts = strData.split(",")
            // For example, "TENANT,<uuid>" splits into two parts and the second becomes the id.
            // "USER,<uuid>" and keys with three or more parts throw. A malformed UUID makes
            // UUID.fromString throw IllegalArgumentException.
            when {
                parts.size == 1 -> TenantId(UUID.fromString(parts[0]))
                parts.size == 2 && parts[0] == "TENANT" -> TenantId(UUID.fromString(parts[1]))
                else -> throw IllegalArgumentException("Could not parse '$strData'. Expected a TENANT id")
            }
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to tenantId", e)
        }
    }
}
