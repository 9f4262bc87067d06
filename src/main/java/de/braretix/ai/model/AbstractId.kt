/*
 * Base for typed identifiers. Each holds a raw value plus a type from its subclass, prints as type
 * then value joined by a comma, and compares and hashes on both, so equal raw values of different
 * id types stay unequal.
 */
package de.braretix.ai.model

import java.io.Serializable
import java.util.Objects

abstract class AbstractId<T : Any> : Serializable {
    val id: T

    constructor(id: T) {
        this.id = id
    }

    /**
     * parseId is abstract and runs inside this constructor, before any subclass fields are
     * initialised.
     */
    constructor(id: String) {
        this.id = parseId(id)
    }

    abstract fun type(): IdType

    abstract fun parseId(idString: String): T

    override fun toString(): String = "${type()},${id}"

    override fun equals(other: Any?): Boolean {
        if (this === other) { // identity comparison
            return true
        }
        if (other !is AbstractId<*>) { // wrong type or null
            return false
        }

        return this.id == other.id
                && this.type() == other.type()
    }

    override fun hashCode(): Int {
        return Objects.hash(this.id, this.type())
    }
}
