/*
 * Turns LangChain4j chat model callbacks into JSON debug lines on the LLM_TRACE logger, with one
 * line per request, response or error. A caller passes a Target to listeners and registers the
 * returned listener on a chat model. The listener flattens the target once, then on each event
 * converts the request or response into nested maps through the private toTraceMap extensions and
 * serializes them with the injected JsonMapper. A random trace id stored in the request context's
 * attributes links the response or error line back to its request. Every callback returns at once
 * unless DEBUG is enabled for that logger.
 */
package de.braretix.ai.business

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.listener.ChatModelErrorContext
import dev.langchain4j.model.chat.listener.ChatModelListener
import dev.langchain4j.model.chat.listener.ChatModelRequestContext
import dev.langchain4j.model.chat.listener.ChatModelResponseContext
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import tools.jackson.databind.json.JsonMapper
import java.net.URI
import java.util.UUID

/**
 * Opt-in raw LLM logging.
 *
 * The trace logger is enabled only when the dedicated `LLM_TRACE` logger is DEBUG.
 *
 * It writes prompts, tools and LLM responses as-is, so the `LLM_TRACE` DEBUG gate is its only
 * safeguard.
 */
@Component
class LlmTraceLogger(
    private val jsonMapper: JsonMapper
) {
    companion object {
        const val TRACE_LOGGER_NAME = "LLM_TRACE"

        /**
         * TRACE_LOG is looked up by the fixed name rather than by class, so DEBUG can be switched
         * on for it alone; LOG only carries warnings about failed trace writes.
         */
        private val TRACE_LOG: Logger = LoggerFactory.getLogger(TRACE_LOGGER_NAME)
        private val LOG: Logger = LoggerFactory.getLogger(LlmTraceLogger::class.java)
        /**
         * onRequest stores the trace id in the context attributes under this key, and onResponse
         * and onError read it back with the same key.
         */
        private const val TRACE_ID_ATTRIBUTE = "llmTraceId"
    }

    data class Target(
        val providerId: String,
        val baseUrl: String,
        val model: String,
        val apiType: String,
        val apiMode: String,
        val modelClass: String
    ) {
        /**
         * An invalid baseUrl makes URI throw, and runCatching turns host into null instead of
         * failing; a URI without a host part also yields null.
         */
        fun toTraceMap(): Map<String, Any?> = mapOf(
            "providerId" to providerId,
            "baseUrl" to baseUrl,
            "host" to runCatching { URI(baseUrl).host }.getOrNull(),
            "model" to model,
            "apiType" to apiType,
            "apiMode" to apiMode,
            "modelClass" to modelClass
        )
    }

    /**
     * The target map is computed once here and reused for every event the new listener writes.
     */
    fun listeners(target: Target): List<ChatModelListener> = listOf(TraceListener(target.toTraceMap()))

    private inner class TraceListener(private val target: Map<String, Any?>) : ChatModelListener {
        override fun onRequest(requestContext: ChatModelRequestContext) {
            // The id is only created when tracing is on. If DEBUG is switched on between request
            // and response, the attribute is missing and the later line carries a null traceId.
            if (!TRACE_LOG.isDebugEnabled) return
            val traceId = UUID.randomUUID().toString()
            requestContext.attributes()[TRACE_ID_ATTRIBUTE] = traceId
            write("request", traceId, "request" to requestContext.chatRequest().toTraceMap())
        }

        override fun onResponse(responseContext: ChatModelResponseContext) {
            if (!TRACE_LOG.isDebugEnabled) return
            // as? String gives null when the attribute is absent or not a String, and the line is
            // still written.
            val traceId = responseContext.attributes()[TRACE_ID_ATTRIBUTE] as? String
            write("response", traceId, "response" to responseContext.chatResponse().toTraceMap())
        }

        override fun onError(errorContext: ChatModelErrorContext) {
            if (!TRACE_LOG.isDebugEnabled) return
            val traceId = errorContext.attributes()[TRACE_ID_ATTRIBUTE] as? String
            // Only the exception class name and its possibly null message are logged, with no
            // stack trace.
            write(
                "error",
                traceId,
                "error" to mapOf(
                    "type" to errorContext.error()::class.java.name,
                    "message" to errorContext.error().message
                )
            )
        }

        // All events share one flat shape, such as
        // {"event":"response","traceId":"…","target":{…},"response":{…}}. Any exception from
        // serializing or logging is caught and reduced to a warning, so it does not propagate into
        // the chat call.
        private fun write(event: String, traceId: String?, payload: Pair<String, Any?>) {
            runCatching {
                TRACE_LOG.debug(
                    jsonMapper.writeValueAsString(
                        mapOf(
                            "event" to event,
                            "traceId" to traceId,
                            "target" to target,
                            payload.first to payload.second
                        )
                    )
                )
            }.onFailure { LOG.warn("Failed to write LLM trace entry: {}", it.message) }
        }
    }

    /**
     * A null tool list becomes empty, and only tool names are kept, not their parameter schemas.
     */
    private fun ChatRequest.toTraceMap(): Map<String, Any?> = mapOf(
        "model" to modelName(),
        "temperature" to temperature(),
        "toolChoice" to toolChoice()?.name,
        "tools" to (toolSpecifications() ?: emptyList()).map { it.name() },
        "responseFormat" to responseFormat()?.type()?.name,
        "messages" to messages().map { it.toTraceMap() }
    )

    /**
     * User message parts are joined by newlines, and non-text parts become their type in brackets,
     * so text "hi" plus an image gives "hi\n[IMAGE]". Unknown message types fall back to their
     * type name and toString.
     */
    private fun ChatMessage.toTraceMap(): Map<String, Any?> = when (this) {
        is SystemMessage -> mapOf("role" to "system", "text" to text())
        is UserMessage -> mapOf(
            "role" to "user",
            "text" to contents().joinToString("\n") { content ->
                (content as? TextContent)?.text() ?: "[${content.type()}]"
            }
        )
        is AiMessage -> mapOf(
            "role" to "assistant",
            "text" to text(),
            "toolCalls" to toolExecutionRequests().map {
                // Arguments are logged as the raw string the model returned.
                mapOf(
                    "id" to it.id(),
                    "name" to it.name(),
                    "arguments" to it.arguments()
                )
            }
        )
        is ToolExecutionResultMessage -> mapOf(
            "role" to "tool",
            "toolCallId" to id(),
            "toolName" to toolName(),
            "text" to text()
        )
        else -> mapOf("role" to type().name, "text" to toString())
    }

    /**
     * The response's aiMessage goes through ChatMessage.toTraceMap, so it has the same assistant
     * shape as history entries in request lines.
     */
    private fun ChatResponse.toTraceMap(): Map<String, Any?> = mapOf(
        "model" to modelName(),
        "finishReason" to finishReason()?.name,
        "tokenUsage" to tokenUsage()?.let {
            mapOf(
                "input" to it.inputTokenCount(),
                "output" to it.outputTokenCount(),
                "total" to it.totalTokenCount()
            )
        },
        "message" to aiMessage().toTraceMap()
    )
}
