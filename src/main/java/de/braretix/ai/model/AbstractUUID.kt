/*
 * Parses UUID ids with the same two-part and type-name check; UUID.fromString rejects a malformed
 * second part.
 */
package de.braretix.ai.model

import java.util.UUID

abstract class AbstractUUID : AbstractId<UUID> {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun parseId(idString: String): UUID {
        val parts = idString.split(",")
        require(parts.size == 2 && parts[0] == type().name) { "Invalid id: ${idString}" }
        return UUID.fromString(parts[1])
    }
}
