/*
 * Profile identifier built from a Long or a string and tagged IdType.PROFILE; it converts to the
 * search module's ProfileId by passing on its id.
 */
package de.braretix.ai.model

class ProfileId : AbstractLongId {
    constructor(id: Long) : super(id)
    constructor(id: String) : super(id)

    override fun type() = IdType.PROFILE

    fun toSearchProfileId(): de.braretix.search.shared.model.ProfileId {
        return de.braretix.search.shared.model.ProfileId(id)
    }
}
