/*
 * Defines the closed set of events streamed for a chat response, each subtype fixing its type to
 * one ChatStreamEventType constant so consumers can branch on either the sealed class or the type
 * field. Payloads carry status updates, markdown fragments, sources, errors, a title, and
 * identifiers with creation timestamps.
 */
package de.braretix.ai.model

import de.braretix.ai.controller.model.ChatMessageSourceDto
import java.time.Instant

/**
 * Public streaming event type for chat responses.
 */
sealed interface ChatStreamEvent {
    /**
     * Each of the nine event classes overrides this with its own constant, so every enum value
     * maps to exactly one class.
     */
    val type: ChatStreamEventType

    enum class ChatStreamEventType {
        STATUS,
        DELTA,
        SOURCES,
        DONE,
        ERROR,
        TITLE,
        CHAT_ID,
        USER_MESSAGE_ID,
        ASSISTANT_MESSAGE_ID
    }

    enum class ChatStatus {
        SEARCHING,
        PROCESSING,
        THINKING,
        TOOL_CALLING,
        PROCESSING_TOOL_RESPONSE,
        DETERMINING_SOURCES,
        FINALIZING
    }

    enum class ErrorType {
        NO_LLM_CREDENTIALS,
        LLM_UNAUTHORIZED,
        RATE_LIMIT_EXCEPTION,
        LLM_SERVER_ERROR,
        UNKNOWN
    }

    /**
     * message defaults to null, so a status can be sent without text.
     */
    data class ChatStatusEvent(val status: ChatStatus, val message: String? = null) : ChatStreamEvent {
        override val type = ChatStreamEventType.STATUS
    }

    data class ChatDeltaEvent(val markdownDelta: String) : ChatStreamEvent {
        override val type = ChatStreamEventType.DELTA
    }

    data class ChatSourcesEvent(val sources: List<ChatMessageSourceDto>) : ChatStreamEvent {
        override val type = ChatStreamEventType.SOURCES
    }

    data class ChatErrorEvent(val errorType: ErrorType, val message: String) : ChatStreamEvent {
        override val type = ChatStreamEventType.ERROR
    }

    /**
     * A singleton with no payload; equality and toString come from the data object declaration.
     */
    data object ChatDoneEvent : ChatStreamEvent {
        override val type = ChatStreamEventType.DONE
    }

    data class ChatTitleEvent(val title: String) : ChatStreamEvent {
        override val type = ChatStreamEventType.TITLE
    }

    /**
     * The three id events share one shape: an id string plus the Instant it was created.
     */
    data class ChatIdEvent(val chatId: String, val createdAt: Instant) : ChatStreamEvent {
        override val type = ChatStreamEventType.CHAT_ID
    }

    data class ChatUserMessageIdEvent(val userMessageId: String, val createdAt: Instant) : ChatStreamEvent {
        override val type = ChatStreamEventType.USER_MESSAGE_ID
    }

    data class ChatAssistantMessageIdEvent(val assistantMessageId: String, val createdAt: Instant) : ChatStreamEvent {
        override val type = ChatStreamEventType.ASSISTANT_MESSAGE_ID
    }
}
