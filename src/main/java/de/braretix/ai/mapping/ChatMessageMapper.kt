/*
 * Maps chat messages and their cited sources among the database entities, the domain ChatMessage,
 * API DTOs and langchain4j chat messages. The two message-type enums are translated in both
 * directions by when expressions with no else branch, so a new enum constant will not compile
 * until each mapping handles it. Sources travel with their message: reading collects them into a
 * set, writing rebuilds child entities keyed by message id and reference number, and the DTO path
 * dedupes and sorts them.
 */
package de.braretix.ai.mapping

import de.braretix.ai.controller.model.ChatMessageDto
import de.braretix.ai.controller.model.ChatMessageSourceDto
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessage
import de.braretix.ai.model.ChatMessageId
import de.braretix.ai.model.ChatMessageSource
import de.braretix.ai.model.ChatMessageType
import de.braretix.ai.model.RefId
import de.braretix.ai.model.Source
import de.braretix.ai.persistence.model.DbChatMessage
import de.braretix.ai.persistence.model.DbChatMessageSource
import de.braretix.ai.persistence.model.DbChatMessageSourceId
import de.braretix.ai.persistence.model.DbMessageType
import de.braretix.ai.util.deduplicateAndSort
import de.braretix.ai.util.getUri

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage

internal fun DbChatMessage.toChatMessage(): ChatMessage {
    val type =
        when (this.messageType) {
            DbMessageType.USER -> ChatMessageType.USER
            DbMessageType.ASSISTANT -> ChatMessageType.ASSISTANT
        }
    return ChatMessage(
        id = ChatMessageId(this.id),
        chatId = ChatId(this.chatId),
        message = this.message,
        messageType = type,
        sources =
            this.sources.map {
                // Inside with, this is the source entity, so this.id is its composite key and
                // refNum is taken from that key, not from the message.
                with(it) {
                    ChatMessageSource(
                        refId = RefId(this.refId),
                        refNum = this.id.refNum,
                        sourceId = this.sourceId,
                        title = this.title,
                        createdAt = this.createdAt,
                        updatedAt = this.updatedAt,
                    )
                }
            }.toSet(),
        createdAt = this.createdAt,
        updatedAt = this.updatedAt,
    )
}

/**
 * Only the text and the role reach langchain4j; sources and timestamps are dropped.
 */
fun DbChatMessage.toLangChainChatMessage(): dev.langchain4j.data.message.ChatMessage {
    return when (messageType) {
        DbMessageType.USER -> UserMessage.userMessage(message)
        DbMessageType.ASSISTANT -> AiMessage.aiMessage(message)
    }
}

internal fun ChatMessage.toDbChatMessage(): DbChatMessage {
    val type =
        when (this.messageType) {
            ChatMessageType.USER -> DbMessageType.USER
            ChatMessageType.ASSISTANT -> DbMessageType.ASSISTANT
        }
    val dbChatMessage =
        DbChatMessage(
            id = id.id,
            chatId = chatId.id,
            message = message,
            messageType = type,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    // Each source entity points back to dbChatMessage and reuses its id in the composite key, so
    // the parent must be built before its sources are added.
    dbChatMessage.sources.addAll(
        sources.map {
            DbChatMessageSource(
                id = DbChatMessageSourceId(dbChatMessage.id, it.refNum),
                chatMessage = dbChatMessage,
                refId = it.refId.value,
                sourceId = it.sourceId,
                title = it.title,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
            )
        },
    )
    return dbChatMessage
}

fun ChatMessage.toDto(): ChatMessageDto {
    return ChatMessageDto(
        id = id,
        message = message,
        messageType = messageType,
        sources = this.sources.map { it.toDto() }.deduplicateAndSort(),
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}

fun ChatMessageSource.toDto(): ChatMessageSourceDto {
    return ChatMessageSourceDto(sourceId = sourceId, refNum = refNum, title = title, uri = sourceId.getUri())
}

fun Source.toDto(): ChatMessageSourceDto {
    // A non-null uri on the Source wins, and only when it is null is the uri derived from
    // sourceId, which is the only route ChatMessageSource.toDto takes.
    return ChatMessageSourceDto(sourceId = sourceId, refNum = refNum, title = title, uri = uri ?: sourceId.getUri())
}
