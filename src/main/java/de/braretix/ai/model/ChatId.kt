/*
 * Typed identifier for a chat, tagged with the AI_CHAT id type.
 */
package de.braretix.ai.model

import java.util.UUID

class ChatId : AbstractUUID {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType = IdType.AI_CHAT
}
