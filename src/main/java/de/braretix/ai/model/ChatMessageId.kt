/*
 * Typed identifier for one chat message, tagged with the AI_CHAT_MESSAGE id type.
 */
package de.braretix.ai.model

import java.util.UUID

class ChatMessageId : AbstractUUID {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    override fun type(): IdType = IdType.AI_CHAT_MESSAGE
}
