/*
 * UUID identifier typed as DRIVE_DOCUMENT, built from a UUID or a string.
 */
package de.braretix.ai.model

import java.util.UUID

class DocumentId : AbstractUUID {

    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType = IdType.DRIVE_DOCUMENT
}
