/*
 * Turns a tenant's streaming chat model into a Reactor Flux of stream events. generateStream
 * fetches the model from ChatModelProvider and returns an error Flux when there is none. Otherwise
 * a unicast buffering sink is filled by a LangChain4j callback handler: text chunks pass through a
 * ThinkingFilter, and native thinking chunks share one block id. onCompleteResponse emits a
 * Completion event, onError emits a Failure event, and both then complete the sink.
 */
package de.braretix.ai.business

import de.braretix.ai.exception.LlmNotAvailableException
import de.braretix.ai.model.LlmStreamEvent
import de.braretix.ai.model.TenantId
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialThinking
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import com.openai.errors.OpenAIServiceException
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks
import java.util.UUID
import java.util.concurrent.CompletionException

@Service
class LlmService(
    private val chatModelProvider: ChatModelProvider,
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(LlmService::class.java)
    }

    /**
     * Checks if the LLM is available for the given tenant.
     * @param tenantId The tenant ID to check availability for.
     * @return true if the LLM is available, false otherwise.
     */
    fun isLlmAvailable(tenantId: TenantId): Boolean = chatModelProvider.getStreamingChatModel(tenantId) != null

    /**
     * Generates a stream of LLM events based on the real LLM.
     * @param tenantId The tenant ID requesting the stream.
     * @param systemPrompt The system prompt that defines the AI's behavior and capabilities.
     * @param prompt The user's prompt/question.
     * @return A Flux of LlmStreamEvent objects.
     */
    fun generateStream(tenantId: TenantId, systemPrompt: String, prompt: String): Flux<LlmStreamEvent> {
        // A missing model becomes an error signal on the returned Flux rather than a thrown
        // exception.
        val model = chatModelProvider.getStreamingChatModel(tenantId)
            ?: return Flux.error(LlmNotAvailableException("Failed to get streaming chat model"))

        LOG.debug("Starting stream generation for tenant {}", tenantId)

        return createStreamFromLangChain4j(model, systemPrompt, prompt)
    }

    /**
     * Creates a stream from LangChain4j streaming model.
     */
    private fun createStreamFromLangChain4j(
        model: StreamingChatModel,
        systemPrompt: String,
        prompt: String,
    ): Flux<LlmStreamEvent> {
        // A unicast sink allows a single subscriber and buffers events emitted before
        // subscription, so callbacks that arrive before the Flux is subscribed are not lost.
        val sink = Sinks.many().unicast().onBackpressureBuffer<LlmStreamEvent>()

        val chatRequest = ChatRequest.builder()
            .messages(SystemMessage.from(systemPrompt), UserMessage.from(prompt))
            .build()

        // The request starts here, before the Flux is returned. The tryEmitNext results are never
        // checked, so an emission the sink rejects is dropped silently.
        model.chat(chatRequest, object : StreamingChatResponseHandler {
            // Whatever the filter hands to this callback is emitted as a ThinkingDelta with the
            // block id the filter passes.
            private val thinkingFilter = ThinkingFilter { blockId, thinkingDelta ->
                sink.tryEmitNext(LlmStreamEvent.ThinkingDelta(blockId, thinkingDelta))
            }
            // Set on the first native thinking chunk and then reused, so all onPartialThinking
            // deltas of one response share one id.
            private var thinkingBlockId: String? = null

            override fun onPartialResponse(partialResponse: String) {
                // Only what the filter returns is emitted as text; an empty result, such as a
                // chunk held in the filter buffer, produces no event.
                val filtered = thinkingFilter.filterThinkingTags(partialResponse)
                if (filtered.isNotEmpty()) {
                    sink.tryEmitNext(LlmStreamEvent.TextDelta(filtered))
                }
            }

            override fun onPartialThinking(partialThinking: PartialThinking) {
                val blockId = thinkingBlockId ?: UUID.randomUUID().toString().also { thinkingBlockId = it }
                // A null text is treated as empty: it still fixes the block id but emits nothing.
                val delta = partialThinking.text() ?: ""
                if (delta.isNotEmpty()) {
                    sink.tryEmitNext(LlmStreamEvent.ThinkingDelta(blockId, delta))
                }
            }

            override fun onCompleteResponse(response: ChatResponse) {
                // Flush any buffered partial tag content
                if (thinkingFilter.buffer.isNotEmpty()) {
                    // Leftover buffer content is emitted as plain text, not thinking, so an
                    // unfinished tag fragment reaches the client as text.
                    sink.tryEmitNext(LlmStreamEvent.TextDelta(thinkingFilter.buffer.toString()))
                    thinkingFilter.buffer.clear()
                }

                // The enum name is lowercased, for example LENGTH becomes length; a missing finish
                // reason defaults to stop.
                val finishReason = response.finishReason()?.name?.lowercase() ?: "stop"

                // Completion must be emitted before tryEmitComplete, because the sink rejects
                // emissions after completion.
                sink.tryEmitNext(LlmStreamEvent.Completion(finishReason))
                sink.tryEmitComplete()
                LOG.debug("Stream completed with reason: {}", finishReason)
            }

            override fun onError(error: Throwable) {
                LOG.error("Error during stream generation", error)
                // A CompletionException is replaced by its cause; one without a cause is kept as
                // it is.
                val unwrappedException = when (error) {
                    is CompletionException -> error.cause ?: error
                    else -> error
                }

                // Only OpenAI service errors are mapped to codes. Status 401 maps to bad
                // credentials, 429 to a fixed rate-limit message, and any other status to a
                // bad-gateway failure that carries the exception message.
                if (unwrappedException is OpenAIServiceException) {
                    when (unwrappedException.statusCode()) {
                        401 -> {
                            val message = unwrappedException.message ?: "Bad llm credentials"
                            sink.tryEmitNext(LlmStreamEvent.Failure("BAD_LLM_CREDENTIALS", message))
                        }

                        429 -> {
                            sink.tryEmitNext(
                                LlmStreamEvent.Failure(
                                    "RATE_LIMIT_EXCEPTION",
                                    "Rate limit or quota exceeded"
                                )
                            )
                        }

                        else -> {
                            val message = unwrappedException.message ?: "Unknown error"
                            sink.tryEmitNext(LlmStreamEvent.Failure("BAD_GATEWAY_EXCEPTION", message))
                        }
                    }
                } else {
                    // This branch passes the original throwable to Failure, not the unwrapped one.
                    sink.tryEmitNext(LlmStreamEvent.Failure(error))
                }

                // The sink completes normally after a Failure event, so subscribers receive the
                // failure as data and the Flux ends without an error signal.
                sink.tryEmitComplete()
            }
        })

        return sink.asFlux()
    }
}
