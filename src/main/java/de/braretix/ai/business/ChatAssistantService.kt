/*
 * Runs one chat turn as a stream of events. chat() first checks that the app is available. doChat
 * then either creates a new chat or loads an existing one and checks its owner and tenant, and
 * passes control to a StreamingSession. The session saves the user message, builds an assistant
 * through the factory, and turns the LLM callbacks (retrieved content, thinking, tokens, tool
 * runs, errors, completion) into events on a unicast sink that the caller subscribes to. On
 * completion it filters evidence through the support checker, emits sources, and stores the
 * assistant message with its sources in one transaction. The failure and completion paths share
 * one flag that decides which of them finishes the stream.
 */
package de.braretix.ai.business

import com.openai.errors.OpenAIServiceException
import de.braretix.ai.exception.LlmNotAvailableException
import de.braretix.ai.exception.NotFoundException
import de.braretix.ai.exception.UnauthorizedException
import de.braretix.ai.mapping.toChat
import de.braretix.ai.mapping.toChatMessage
import de.braretix.ai.mapping.toDbChat
import de.braretix.ai.mapping.toDto
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.Chat
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessage
import de.braretix.ai.model.ChatStreamEvent
import de.braretix.ai.model.ChatStreamEvent.ChatStatus
import de.braretix.ai.model.Evidence
import de.braretix.ai.model.Source
import de.braretix.ai.persistence.ChatMessageRepository
import de.braretix.ai.persistence.ChatRepository
import de.braretix.ai.persistence.model.DbChatMessage
import de.braretix.ai.persistence.model.DbChatMessageSource
import de.braretix.ai.persistence.model.DbChatMessageSourceId
import de.braretix.ai.persistence.model.DbMessageType
import de.braretix.ai.util.blockingMono
import de.braretix.ai.util.collectEvidenceCandidates
import de.braretix.ai.util.deduplicateAndSort
import de.braretix.ai.util.extractEvidenceFromToolExecution
import de.braretix.ai.util.toSources
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.exception.LangChain4jException
import dev.langchain4j.exception.RateLimitException
import dev.langchain4j.rag.content.Content
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionTemplate
import reactor.core.Disposable
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks
import reactor.core.scheduler.Schedulers
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Orchestrates a single chat turn end-to-end.
 */
@Service
class ChatAssistantService(
    private val assistantFactory: ChatAssistantFactory,
    private val chatTitleService: ChatTitleService,
    private val evidenceMemoryService: EvidenceMemoryService,
    private val chatRepository: ChatRepository,
    private val chatMessageRepository: ChatMessageRepository,
    private val transactionTemplate: TransactionTemplate,
) {

    /**
     * Holds stateless helpers that do not depend on a session.
     */
    companion object {
        private val LOG =
            LoggerFactory.getLogger(ChatAssistantService::class.java)

        /**
         * Sources reach the client only for SUPPORTED or PARTIALLY_SUPPORTED; any other status
         * leads determineUsedEvidence to return an empty list.
         */
        internal fun shouldEmitSources(status: AnswerSourceSupportChecker.SupportStatus): Boolean =
            status == AnswerSourceSupportChecker.SupportStatus.SUPPORTED || status == AnswerSourceSupportChecker.SupportStatus.PARTIALLY_SUPPORTED

        /**
         * Maps a failure to an error type and a fallback message. The when branches are tried in
         * order, so a type listed earlier wins over a supertype listed later. In the last branch a
         * message-less failure reports its class name; for example, an IllegalStateException
         * without a message yields "IllegalStateException".
         */
        internal fun resolveStreamError(error: Throwable): Pair<ChatStreamEvent.ErrorType, String> = when (error) {
            is LlmNotAvailableException -> ChatStreamEvent.ErrorType.NO_LLM_CREDENTIALS to
                    (error.message ?: "No LLM credentials provided")

            is OpenAIServiceException -> resolveOpenAiError(error)

            is AuthenticationException -> ChatStreamEvent.ErrorType.LLM_UNAUTHORIZED to
                    (error.message ?: "Unauthorized access to LLM")

            is RateLimitException -> ChatStreamEvent.ErrorType.RATE_LIMIT_EXCEPTION to
                    (error.message ?: "Rate limit or quota exceeded")

            is LangChain4jException -> ChatStreamEvent.ErrorType.LLM_SERVER_ERROR to
                    (error.message ?: "LLM service error")

            else -> ChatStreamEvent.ErrorType.UNKNOWN to (error.message ?: error.javaClass.simpleName)
        }

        /**
         * Chooses the type by HTTP status: 401 means unauthorized and 429 means rate limited. Any
         * other code, such as 400 or 500, is reported as a server error.
         */
        private fun resolveOpenAiError(error: OpenAIServiceException): Pair<ChatStreamEvent.ErrorType, String> =
            when (error.statusCode()) {
                401 -> ChatStreamEvent.ErrorType.LLM_UNAUTHORIZED to (error.message ?: "Unauthorized access to LLM")

                429 -> ChatStreamEvent.ErrorType.RATE_LIMIT_EXCEPTION to
                        (error.message ?: "Rate limit or quota exceeded")

                else -> ChatStreamEvent.ErrorType.LLM_SERVER_ERROR to (error.message ?: "LLM service error")
            }

        private fun createDbChatMessage(
            chatId: ChatId,
            message: String,
            type: DbMessageType,
        ): DbChatMessage {
            // A single Instant is used for both timestamps, so a new row starts with createdAt
            // equal to updatedAt.
            val now = Instant.now()
            return DbChatMessage(
                id = UUID.randomUUID(),
                chatId = chatId.id,
                message = message,
                messageType = type,
                createdAt = now,
                updatedAt = now,
            )
        }
    }

    /**
     * Sends [message] to the assistant for the given [chatId] and returns a
     * stream of [ChatStreamEvent]s.
     *
     * The processing pipeline starts once the returned [Flux] is subscribed.
     * It runs inside a single [Sinks.Many] unicast sink: tokens stream to the
     * caller as the LLM produces them, while the complete response is saved
     * to the database as one unit (via [transactionTemplate]) once the token
     * stream finishes.
     *
     * Status events emitted along the way:
     *     - [ChatStatus.PROCESSING]
     *     - [ChatStatus.THINKING] (optional)
     *     - [ChatStatus.PROCESSING_TOOL_RESPONSE] (optional)
     *     - [ChatStatus.DETERMINING_SOURCES]
     *     - [ChatStatus.FINALIZING]
     *
     * On error, an error event with a user-facing message is emitted instead.
     */
    fun chat(chatId: ChatId?, message: String, authContext: AuthContext) =
        authContext.checkAiAppAvailable().thenMany(doChat(chatId, message, authContext))

    /**
     * A null chatId starts a new chat. A non-null id must name an existing chat that belongs to
     * the caller.
     */
    private fun doChat(chatId: ChatId?, message: String, authContext: AuthContext) = if (chatId == null) {
        blockingMono {
            // Create new chat
            val now = Instant.now()
            // The saved entity is mapped back, so the session gets the stored id and createdAt.
            // The placeholder name is replaced later only if title generation succeeds.
            chatRepository.save(
                Chat(
                    id = ChatId(UUID.randomUUID()),
                    tenantId = authContext.tenantId,
                    name = "New Chat",
                    owner = authContext.user,
                    createdAt = now,
                    updatedAt = now,
                ).toDbChat()
            ).toChat()
        }.flatMapMany { chat ->
            StreamingSession(
                chat.id,
                chat.createdAt,
                message,
                authContext,
            ).start()
        }
    } else {
        // The session object and its Flux are built here at assembly time, but runPipeline is
        // scheduled only on subscription. If the lookup or access check fails, thenMany never
        // subscribes and nothing is saved.
        blockingMono {
            // Load chat
            val dbChat = chatRepository.findById(chatId.id).orElseThrow { NotFoundException("Chat not found with id $chatId") }
            // Check if current user is allowed to access this chat
            if (dbChat.owner != authContext.user.id || dbChat.tenantId != authContext.tenantId.id) {
                // The owner and the tenant must both match; a mismatch in either one rejects the
                // request.
                throw UnauthorizedException("You're unauthorized for chat with id $chatId")
            }
        }.thenMany(StreamingSession(
            chatId,
            null,
            message,
            authContext,
        ).start())
    }

    /**
     * Saves the message and then bumps the chat's updatedAt as two separate writes, outside any
     * transaction template.
     */
    private fun saveUserMessage(chatId: ChatId, message: String): ChatMessage {
        val savedMessage = chatMessageRepository.save(createDbChatMessage(chatId, message, DbMessageType.USER)).toChatMessage()
        chatRepository.touchUpdatedAtById(chatId.id)
        return savedMessage
    }

    /**
     * Runs inside transactionTemplate, so the message, its source rows and the updatedAt bump
     * commit or roll back together.
     */
    private fun saveAssistantMessage(
        chatId: ChatId,
        message: String,
        sources: List<Source>,
    ): ChatMessage = transactionTemplate.execute {
        val dbMsg = createDbChatMessage(chatId, message, DbMessageType.ASSISTANT)

        // Each source row is keyed by the message id plus its refNum, and copies the message's
        // createdAt into both timestamps.
        dbMsg.sources.addAll(
            sources.map { source ->
                DbChatMessageSource(
                    id = DbChatMessageSourceId(dbMsg.id, source.refNum),
                    chatMessage = dbMsg,
                    refId = source.refId.value,
                    sourceId = source.sourceId,
                    title = source.title,
                    createdAt = dbMsg.createdAt,
                    updatedAt = dbMsg.createdAt
                )
            }
        )

        val savedMessage = chatMessageRepository.save(dbMsg).toChatMessage()
        chatRepository.touchUpdatedAtById(chatId.id)
        savedMessage
    }

    /**
     * Holds the state of a single request. Callbacks from the LLM stream write to these fields,
     * and the completion path reads them.
     */
    private inner class StreamingSession(
        private val chatId: ChatId,
        private val newChatCreatedAt: Instant?,
        private val message: String,
        private val authContext: AuthContext,
    ) {
        /**
         * A unicast sink allows only one subscriber. Events emitted before subscription, or faster
         * than the client reads, are buffered.
         */
        private val sink: Sinks.Many<ChatStreamEvent> =
            Sinks.many().unicast().onBackpressureBuffer()

        private val eventEmitter = AssistantEventEmitter.createEmitter(sink)

        /**
         * Keeps the scheduled pipeline task so that doFinally can dispose of it on completion,
         * error or cancellation.
         */
        private val startDisposableRef = AtomicReference<Disposable>()
        private val streamTerminated = AtomicBoolean(false)
        /**
         * Set by the onRetrieved callback and stays null if retrieval never fires.
         * determineUsedEvidence reads it together with toolEvidence.
         */
        private var evidenceContents: List<Content>? = null
        private val toolEvidence = mutableListOf<Evidence>()
        /**
         * Shared by the filter callback and onPartialThinking, so the reported numbers keep rising
         * across both sources. For example, two reasoning chunks followed by one filtered tag
         * report "1", "2" and "3".
         */
        private var thinkingEventCount = 0
        private val thinkingFilter = ThinkingFilter { _, _ ->
            thinkingEventCount++
            eventEmitter.sendStatus(ChatStatus.THINKING, thinkingEventCount.toString())
        }
        /**
         * Text passed on by the gate goes through the thinking filter, and a delta is sent only
         * when something remains after filtering.
         */
        private val preToolTextGate = PreToolTextGate { text ->
            thinkingFilter.filterThinkingTags(text).let { filtered ->
                if (filtered.isNotEmpty()) eventEmitter.sendDelta(filtered)
            }
        }

        fun start(): Flux<ChatStreamEvent> =
            sink.asFlux()
                .doOnSubscribe {
                    // The pipeline is started on boundedElastic at subscription time because it
                    // makes blocking repository and LLM calls. A cold subscriber therefore
                    // triggers exactly one run.
                    startDisposableRef.set(Schedulers.boundedElastic().schedule(::runPipeline))
                }
                .doFinally {
                    // getAndSet(null) makes sure the task is disposed at most once, even if
                    // doFinally fires more than once.
                    startDisposableRef.getAndSet(null)?.dispose()
                }

        private fun runPipeline() {
            val thinkingLineBuffer = StringBuilder()

            // Catches setup failures that happen before the LLM stream exists, such as saving the
            // message, creating the assistant or calling chat.
            runCatching {
                val userMessage = saveUserMessage(chatId, message)
                val assistantRuntime =
                    assistantFactory.create(chatId, authContext, eventEmitter, userMessage.id)
                // The chat id event is sent only for new chats, and it goes out before the user
                // message id.
                if (newChatCreatedAt != null) eventEmitter.sendChatId(chatId, newChatCreatedAt)
                eventEmitter.sendUserMessageId(userMessage.id, userMessage.createdAt)
                val response = assistantRuntime.assistant.chat(chatId, message)

                response.onRetrieved { evidences: List<Content> ->
                    evidenceContents = evidences
                    eventEmitter.sendStatus(ChatStatus.PROCESSING)
                }.onPartialThinking { think ->
                    // Count thinking events to report progress to the client.
                    thinkingEventCount++
                    eventEmitter.sendStatus(ChatStatus.THINKING, thinkingEventCount.toString())
                    // Thinking text is only logged here, line by line. The client receives just
                    // the counter.
                    appendThinkingAndLogLines(thinkingLineBuffer, think.text())
                }.onPartialResponse { token ->
                    preToolTextGate.accept(token)
                }.onError { t ->
                    handleStreamFailure(t, thinkingLineBuffer)
                }.onToolExecuted { toolExecution ->
                    // Notify the gate that a tool ran, then collect evidence from its result.
                    preToolTextGate.onToolExecuted()
                    // Evidence accumulates across every tool run in the turn.
                    toolEvidence += extractEvidenceFromToolExecution(toolExecution)
                    eventEmitter.sendStatus(
                        ChatStatus.PROCESSING_TOOL_RESPONSE,
                        toolExecution.request().name(),
                    )
                }.onCompleteResponse { response ->
                    runCatching {
                        preToolTextGate.release()
                        handleCompleteResponse(
                            response.aiMessage(),
                            thinkingLineBuffer,
                            assistantRuntime.answerSourceSupportChecker,
                            assistantRuntime.standaloneQuestionContext,
                        )
                    }.onFailure { error ->
                        handleStreamFailure(error, thinkingLineBuffer, fromCompletion = true)
                    }
                }.start()
            }.onFailure { error ->
                handleStreamFailure(error, thinkingLineBuffer)
            }
        }

        private fun handleStreamFailure(error: Throwable, thinkingLineBuffer: StringBuilder? = null, fromCompletion: Boolean = false) {
            // Only the first of the failure path and the completion path may finish the stream.
            // The second caller returns here, so at most one error or done event is sent and the
            // sink is completed once. A failure of the completion path itself, which may already
            // have set the flag before its done event, still finishes the stream here.
            if (!streamTerminated.compareAndSet(false, true) && !fromCompletion) return

            // The pending thinking log line is flushed first. The error event is then sent before
            // completion, so the client sees the error before the stream ends.
            thinkingLineBuffer?.let { flushRemainingThinkingLine(it) }
            LOG.warn("Streaming pipeline failed", error)
            val (errorType, errorMessage) = resolveStreamError(error)
            eventEmitter.sendError(errorType, errorMessage)
            sink.tryEmitComplete()
        }

        private fun handleCompleteResponse(
            aiMessage: AiMessage,
            thinkingLineBuffer: StringBuilder,
            answerSourceSupportChecker: AnswerSourceSupportChecker,
            standaloneQuestionContext: StandaloneQuestionContext,
        ) {
            // If the failure path has already finished the stream, nothing further is emitted or
            // saved.
            if (!streamTerminated.compareAndSet(false, true)) return

            flushRemainingThinkingLine(thinkingLineBuffer)
            // Send any text still held back by the thinking filter.
            if (thinkingFilter.buffer.isNotEmpty()) {
                eventEmitter.sendDelta(thinkingFilter.buffer.toString())
                thinkingFilter.buffer.clear()
            }

            // A null text becomes empty, which determineUsedEvidence treats as blank, so no
            // sources are produced.
            val finalContent = aiMessage.text() ?: ""
            val evidence =
                determineUsedEvidence(finalContent, answerSourceSupportChecker, standaloneQuestionContext)
            val sources = evidence.toSources()

            // The client receives sources deduplicated and sorted, while the stored message keeps
            // the list exactly as derived from the evidence.
            eventEmitter.sendSources(sources.map { it.toDto() }.deduplicateAndSort())
            eventEmitter.sendStatus(ChatStatus.FINALIZING)
            val assistantMessage = saveAssistantMessage(chatId, finalContent, sources)
            eventEmitter.sendAssistantMessageId(assistantMessage.id, assistantMessage.createdAt)

            // This call is not wrapped, so a failure here reaches the error path with
            // fromCompletion set, after the assistant message is already stored.
            evidenceMemoryService.saveUsedEvidence(chatId, evidence)

            // A title is generated only for chats created by this request. Failures are logged,
            // and the placeholder name stays.
            if (newChatCreatedAt != null) {
                runCatching {
                    chatTitleService.generateTitle(authContext.tenantId, message, finalContent)?.let { title ->
                        chatRepository.updateNameById(chatId.id, title)
                        eventEmitter.sendTitle(title)
                    }
                }.onFailure { t ->
                    LOG.error("Error while generating or updating title, using default one.", t)
                }
            }

            // A pruning failure is logged and does not stop the done event.
            runCatching {
                evidenceMemoryService.pruneToRecentMessages(chatId)
            }.onFailure { error ->
                LOG.error("Failed to prune evidence memory, chatId={}", chatId, error)
            }

            // Done and completion are always the last events on the success path.
            eventEmitter.sendDone()
            sink.tryEmitComplete()
        }

        /**
         * Returns the evidence the answer is judged to rely on, or an empty list when support
         * cannot be established.
         */
        private fun determineUsedEvidence(
            answer: String,
            answerSourceSupportChecker: AnswerSourceSupportChecker,
            standaloneQuestionContext: StandaloneQuestionContext,
        ): List<Evidence> {
            // A blank answer returns early, so no DETERMINING_SOURCES status is sent.
            if (answer.isBlank()) {
                return emptyList()
            }

            eventEmitter.sendStatus(ChatStatus.DETERMINING_SOURCES)

            // If collection fails, the checker still runs, but on an empty candidate list.
            val candidateEvidence = runCatching {
                collectEvidenceCandidates(evidenceContents, toolEvidence)
            }.getOrElse { error ->
                LOG.warn("Failed to collect evidence candidates", error)
                emptyList()
            }

            // If the checker fails, the result falls back to UNSUPPORTED, which yields no sources.
            val support = runCatching {
                answerSourceSupportChecker.checkSupport(standaloneQuestionContext.getOrDefault(message), answer, candidateEvidence)
            }.getOrElse { error ->
                LOG.warn("Failed to check answer source support", error)
                AnswerSourceSupportChecker.SourceSupportResult(
                    status = AnswerSourceSupportChecker.SupportStatus.UNSUPPORTED,
                    usedRefNums = emptyList(),
                )
            }

            return if (shouldEmitSources(support.status)) {
                // Keeps candidates whose refNum was reported as used, in candidate order. For
                // example, candidates 1, 2 and 3 with usedRefNums [3, 1] give evidence 1 and 3.
                candidateEvidence.filter { it.refNum in support.usedRefNums.toSet() }
            } else {
                emptyList()
            }
        }

        /**
         * Logs each complete line and keeps the unfinished tail for the next chunk. For example, a
         * buffer of "ab" plus the chunk "c\nde\r\nf" logs "abc" and "de" and leaves "f".
         */
        private fun appendThinkingAndLogLines(buffer: StringBuilder, chunk: String) {
            buffer.append(chunk)
            var newLineIndex = buffer.indexOf("\n")
            while (newLineIndex >= 0) {
                val line = buffer.substring(0, newLineIndex).trimEnd('\r')
                LOG.debug("Thinking: {}", line)
                buffer.delete(0, newLineIndex + 1)
                newLineIndex = buffer.indexOf("\n")
            }
        }

        /**
         * Logs whatever partial line remains once the stream ends, whether it succeeded or failed.
         */
        private fun flushRemainingThinkingLine(buffer: StringBuilder) {
            if (buffer.isNotEmpty()) {
                LOG.debug("Thinking: {}", buffer.toString().trimEnd('\r'))
                buffer.clear()
            }
        }
    }
}
