/*
 * Turns each step of a chat answer into a ChatStreamEvent and pushes it into a Reactor sink, so
 * callers report progress without touching the event types. createEmitter supplies the only
 * implementation: an anonymous object whose sole state is the sink it was given. Each call emits
 * at once, so subscribers see events in the order the methods are called.
 */
package de.braretix.ai.business

import de.braretix.ai.controller.model.ChatMessageSourceDto
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessageId
import de.braretix.ai.model.ChatStreamEvent
import de.braretix.ai.model.ChatStreamEvent.ChatStatus
import de.braretix.ai.model.ChatStreamEvent.ErrorType
import reactor.core.publisher.Sinks
import java.time.Instant

interface AssistantEventEmitter {
    /**
     * The message defaults to null, so a status event can be sent with no text.
     */
    fun sendStatus(status: ChatStatus, message: String? = null)

    fun sendDelta(markdownDelta: String)

    fun sendSources(sources: List<ChatMessageSourceDto>)

    fun sendError(errorType: ErrorType, errorMessage: String)

    /**
     * Only emits a done event; nothing here completes the sink, so the stream stays open until the
     * sink's owner ends it.
     */
    fun sendDone()

    fun sendTitle(title: String)

    fun sendChatId(chatId: ChatId, createdAt: Instant)

    fun sendUserMessageId(userMessageId: ChatMessageId, createdAt: Instant)

    fun sendAssistantMessageId(assistantMessageId: ChatMessageId, createdAt: Instant)

    companion object {
        // Each method wraps its arguments into exactly one event and hands it to tryEmitNext,
        // which does not block.
        fun createEmitter(sink: Sinks.Many<ChatStreamEvent>): AssistantEventEmitter =
            object : AssistantEventEmitter {
                override fun sendStatus(status: ChatStatus, message: String?) {
                    sink.tryEmitNext(ChatStreamEvent.ChatStatusEvent(status = status, message = message))
                }

                override fun sendDelta(markdownDelta: String) {
                    sink.tryEmitNext(ChatStreamEvent.ChatDeltaEvent(markdownDelta = markdownDelta))
                }

                override fun sendSources(sources: List<ChatMessageSourceDto>) {
                    sink.tryEmitNext(ChatStreamEvent.ChatSourcesEvent(sources = sources))
                }

                override fun sendError(errorType: ErrorType, errorMessage: String) {
                    sink.tryEmitNext(ChatStreamEvent.ChatErrorEvent(errorType = errorType, message = errorMessage))
                }

                override fun sendDone() {
                    // ChatDoneEvent is used as a value without construction, so every done event
                    // is the same instance.
                    sink.tryEmitNext(ChatStreamEvent.ChatDoneEvent)
                }

                override fun sendTitle(title: String) {
                    sink.tryEmitNext(ChatStreamEvent.ChatTitleEvent(title = title))
                }

                override fun sendChatId(chatId: ChatId, createdAt: Instant) {
                    // The wrapped id is sent as its toString text, as are both message ids below;
                    // createdAt passes through unchanged.
                    sink.tryEmitNext(ChatStreamEvent.ChatIdEvent(chatId = chatId.id.toString(), createdAt = createdAt))
                }

                override fun sendUserMessageId(userMessageId: ChatMessageId, createdAt: Instant) {
                    sink.tryEmitNext(ChatStreamEvent.ChatUserMessageIdEvent(userMessageId = userMessageId.id.toString(), createdAt = createdAt))
                }

                override fun sendAssistantMessageId(assistantMessageId: ChatMessageId, createdAt: Instant) {
                    sink.tryEmitNext(ChatStreamEvent.ChatAssistantMessageIdEvent(assistantMessageId = assistantMessageId.id.toString(), createdAt = createdAt))
                }
            }
    }
}
