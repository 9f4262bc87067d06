package de.braretix.ai.business

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import java.util.function.BiFunction

/**
 * Enforces the per-turn tool-call policy on every model request.
 *
 * Three rules per user turn:
 * - **Rule 1** (no tools called yet): `ToolChoice.REQUIRED` on the request.
 * - **Rule 2** (tools called but some contained assistant chatter): strip the chatter
 *   text from those messages in the outgoing request via [AiMessage.from].
 * - **Rule 3** (tool-round cap reached): strip chatter as in Rule 2, then set `NONE`. Runs
 *   even if there is no chatter left.
 */
class ToolCallPolicyRequestTransformer(private val maxToolRounds: Int) :
    BiFunction<ChatRequest, Any?, ChatRequest> {

  override fun apply(request: ChatRequest, memoryId: Any?): ChatRequest {
    // Without tool specifications none of the three rules applies, so the request passes through
    // unchanged.
    if (request.toolSpecifications().isNullOrEmpty()) return request

    val messages = request.messages()
    val lastUserIndex = messages.indexOfLast { it is UserMessage }
    if (lastUserIndex < 0) return request // no user message: leave untouched

    // Only messages after the last user message count as the current turn, so tool calls from
    // earlier turns never count toward the cap.
    val currentTurnMessages = messages.drop(lastUserIndex + 1)
    val toolCallCount = currentTurnMessages.count { it is AiMessage && it.hasToolExecutionRequests() }
    // Each AI message with tool requests counts as one round, however many requests it holds. With
    // maxToolRounds 10, the tenth such message reaches the cap.
    val atCap = toolCallCount >= maxToolRounds
    val hasChatter = currentTurnMessages.any(::isToolCallWithText)

    return when {
      // This is checked before atCap, so even with maxToolRounds 0 the first request of a turn
      // gets REQUIRED.
      toolCallCount == 0 ->
        request.toBuilder().toolChoice(ToolChoice.REQUIRED).build()

      atCap || hasChatter -> {
        // Messages at or before lastUserIndex keep their text; only the current turn is rewritten.
        val cleaned = messages.mapIndexed { i, msg ->
          if (i > lastUserIndex && isToolCallWithText(msg)) {
            // The cast holds because isToolCallWithText already checked the type. Rebuilding from
            // the tool requests alone drops the text.
            AiMessage.from((msg as AiMessage).toolExecutionRequests())
          } else msg
        }
        val builder = request.toBuilder().messages(cleaned)
        if (atCap) builder.toolChoice(ToolChoice.NONE)
        builder.build()
      }

      else -> request
    }
  }

  private fun isToolCallWithText(msg: ChatMessage): Boolean =
    msg is AiMessage && msg.hasToolExecutionRequests() && !msg.text().isNullOrBlank()
}
