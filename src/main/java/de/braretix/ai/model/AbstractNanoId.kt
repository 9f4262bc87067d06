/*
 * Parses NanoId ids from a string with exactly two comma-separated parts, the first matching the
 * type name; the second goes straight into NanoId.
 */
package de.braretix.ai.model

abstract class AbstractNanoId : AbstractId<NanoId> {
    constructor(id: NanoId) : super(id)

    constructor(id: String) : super(id)

    override fun parseId(idString: String): NanoId {
        val parts = idString.split(",")
        require(parts.size == 2 && parts[0] == type().name) { "Invalid id: ${idString}" }
        return NanoId(parts[1])
    }
}
