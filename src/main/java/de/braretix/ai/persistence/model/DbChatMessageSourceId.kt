/*
 * Composite primary key pairing a chat message id with a reference number.
 */
package de.braretix.ai.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import java.io.Serializable
import java.util.UUID

/**
 * The data class supplies the value equality JPA keys need.
 */
@Embeddable
data class DbChatMessageSourceId(
    @Column(name = "chat_message_id")
    var chatMessageId: UUID,
    @Column(name = "ref_num") var refNum: Int,
) : Serializable
