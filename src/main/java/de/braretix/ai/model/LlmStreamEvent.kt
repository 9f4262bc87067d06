/*
 * Models the pieces of a streamed LLM response and turns each one into a Spring server-sent event.
 * The event name and string-map payload depend on the variant. Because the class is sealed, the
 * when needs no else branch, so any new subclass must get its own mapping there.
 */
package de.braretix.ai.model

import org.springframework.http.codec.ServerSentEvent

sealed class LlmStreamEvent {
    data class TextDelta(val delta: String) : LlmStreamEvent()
    data class ThinkingDelta(val blockId: String, val delta: String) : LlmStreamEvent()
    data class Completion(val finishReason: String) : LlmStreamEvent()
    data class Failure(val errorType: String, val errorMessage: String) : LlmStreamEvent() {
        /**
         * Uses the Kotlin simple name and falls back to the Java one when that is null, as for
         * anonymous classes. A null message becomes a generic text.
         */
        constructor(exception: Throwable) : this(
            exception::class.simpleName ?: exception.javaClass.simpleName,
            exception.message ?: "An error occurred during generation",
        )
    }

    /**
     * Thinking events also carry blockId, so a client can group their deltas by block.
     */
    fun toServerSentEvent(): ServerSentEvent<Map<String, String>> =
        when (this) {
            is TextDelta ->
                ServerSentEvent.builder<Map<String, String>>()
                    .event("text")
                    .data(mapOf("text" to delta))
                    .build()

            is ThinkingDelta ->
                ServerSentEvent.builder<Map<String, String>>()
                    .event("thinking")
                    .data(mapOf("blockId" to blockId, "text" to delta))
                    .build()

            is Completion ->
                ServerSentEvent
                    .builder<Map<String, String>>()
                    .event("done")
                    .data(mapOf("finishReason" to finishReason))
                    .build()

            is Failure ->
                ServerSentEvent
                    .builder<Map<String, String>>()
                    .event("error")
                    .data(mapOf("type" to errorType, "message" to errorMessage))
                    .build()
        }
}
