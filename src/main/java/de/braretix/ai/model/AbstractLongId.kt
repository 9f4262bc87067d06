/*
 * Parses Long ids from a string with exactly two comma-separated parts, the first equal to the
 * type name.
 */
package de.braretix.ai.model

abstract class AbstractLongId : AbstractId<Long> {
    constructor(id: Long) : super(id)

    constructor(id: String) : super(id)

    override fun parseId(idString: String): Long {
        val parts = idString.split(",")
        require(parts.size == 2 && parts[0] == type().name) { "Invalid id: ${idString}" }
        // toLong throws NumberFormatException on a non-numeric part.
        return parts[1].toLong()
    }
}
