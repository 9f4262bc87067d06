/*
 * Unit tests for four assistant helpers, each driven directly without Spring. They cover the
 * tool-call policy that rewrites chat requests, the gate that holds back text until a tool has
 * run, the filter that splits leading think tags off streamed text, and the checker that asks a
 * model whether an answer is backed by numbered evidence.
 */
package de.braretix.ai.business

import de.braretix.ai.model.Evidence
import de.braretix.ai.model.RefId
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.chat.response.ChatResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AssistantRulesTest {
    /**
     * Every request built by request() advertises this one tool, so the policy treats it as
     * tool-enabled.
     */
    private val tool = ToolSpecification.builder().name("search_internal_knowledge").build()
    private val call = ToolExecutionRequest.builder().id("1").name("search_internal_knowledge").arguments("{}").build()
    private fun result() = ToolExecutionResultMessage.from(call, "{}")

    private fun request(vararg messages: dev.langchain4j.data.message.ChatMessage) =
        ChatRequest.builder().messages(*messages).toolSpecifications(tool).build()

    @Test
    fun `the tool policy requires a tool first, strips chatter and stops tools at the cap`() {
        val policy = ToolCallPolicyRequestTransformer(maxToolRounds = 2)
        val earlier = AiMessage.from("old text", listOf(call))
        // Only tool rounds after the last user message count; the earlier round comes before "b",
        // so zero rounds have run and a tool call is forced.
        assertEquals(ToolChoice.REQUIRED, policy.apply(request(UserMessage.from("a"), earlier, result(), UserMessage.from("b")), null).toolChoice())
        val chatter = AiMessage.from("let me look", listOf(call))
        // One round has run after "b", so the choice is left open (null). Only assistant text in
        // the current turn is removed: index 1, before "b", keeps its text, while index 4 loses
        // it.
        val stripped = policy.apply(request(UserMessage.from("a"), earlier, result(), UserMessage.from("b"), chatter, result()), null)
        assertEquals("old text", (stripped.messages()[1] as AiMessage).text())
        assertNull((stripped.messages()[4] as AiMessage).text())
        assertNull(stripped.toolChoice())
        // Two rounds after the last user message reach maxToolRounds = 2, so tools are switched
        // off with NONE.
        val atCap = policy.apply(request(UserMessage.from("b"), AiMessage.from(listOf(call)), result(), AiMessage.from(listOf(call)), result()), null)
        assertEquals(ToolChoice.NONE, atCap.toolChoice())
        // A request without tool specifications passes through equal to its input.
        val noTools = ChatRequest.builder().messages(UserMessage.from("b")).build()
        assertEquals(noTools, policy.apply(noTools, null))
    }

    @Test
    fun `text before the first tool call is dropped, text without a tool call is released once`() {
        val emitted = mutableListOf<String>()
        // Text accepted before onToolExecuted is discarded, so only "Answer", accepted after the
        // tool ran, is emitted.
        PreToolTextGate { emitted += it }.apply { accept("I will search. "); onToolExecuted(); accept("Answer"); release() }
        assertEquals(listOf("Answer"), emitted)
        emitted.clear()
        // Without any tool call, the buffered chunks are joined and emitted once; the second
        // release() adds nothing.
        PreToolTextGate { emitted += it }.apply { accept("Hello"); accept(" there"); release(); release() }
        assertEquals(listOf("Hello there"), emitted)
    }

    @Test
    fun `thinking at the start is split off, also across chunks, and later tags stay text`() {
        val thinking = mutableListOf<String>()
        val filter = ThinkingFilter { _, delta -> thinking += delta }
        // The opening tag arrives split as "<thi" and "nk>", yet "plan more" still goes to the
        // callback and only the text after the first closing tag is returned. A later think block
        // passes through verbatim.
        val text = listOf("<thi", "nk>plan ", "more</think>Answer", " <think>x</think>").joinToString("") { filter.filterThinkingTags(it) }
        assertEquals("plan more", thinking.joinToString(""))
        assertEquals("Answer <think>x</think>", text)
        val split = ThinkingFilter { _, _ -> }
        // A thinking tag whose closing tag is split across chunks is recognised as well.
        assertEquals("Answer", listOf("<thinking>plan</thi", "nking>Answer").joinToString("") { split.filterThinkingTags(it) })
        val plain = ThinkingFilter { _, _ -> error("no thinking") }
        // At the start, a short chunk is held back and comes out in front of the next chunk; the
        // callback throws if called, which proves no thinking is reported.
        assertEquals("", plain.filterThinkingTags("Short"))
        assertEquals("Short text", plain.filterThinkingTags(" text"))
    }

    @Test
    fun `the support check keeps only known refNums and falls back to unsupported`() {
        // Wraps a ChatModel that always replies with the given fixed text, so only the parsing of
        // that reply is under test.
        fun checker(reply: String) = AnswerSourceSupportChecker(object : ChatModel {
            override fun doChat(chatRequest: ChatRequest): ChatResponse = ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
        })
        val evidence = listOf(1, 2).map { Evidence(RefId("tool:p:$it"), it, "p", "s$it", "t", null, "content") }
        val check = { reply: String -> checker(reply).checkSupport("q", "answer", evidence) }
        // The evidence carries refNums 1 and 2, so the duplicate 2 collapses and the unknown 5 is
        // dropped, leaving [2].
        assertEquals(AnswerSourceSupportChecker.SourceSupportResult(AnswerSourceSupportChecker.SupportStatus.SUPPORTED, listOf(2)),
            check("""{"status":"SUPPORTED","usedRefNums":[2,2,5]}"""))
        // A PARTIALLY_SUPPORTED reply that cites only the unknown refNum 7 ends up UNSUPPORTED.
        assertEquals(AnswerSourceSupportChecker.SupportStatus.UNSUPPORTED, check("""{"status":"PARTIALLY_SUPPORTED","usedRefNums":[7]}""").status)
        // CONTRADICTED keeps its status but reports no used refNums, even though 1 is known.
        assertEquals(AnswerSourceSupportChecker.SourceSupportResult(AnswerSourceSupportChecker.SupportStatus.CONTRADICTED, emptyList()),
            check("""{"status":"CONTRADICTED","usedRefNums":[1]}"""))
        // A reply that is not JSON, and a check with no evidence at all, both fall back to
        // UNSUPPORTED.
        assertEquals(AnswerSourceSupportChecker.SupportStatus.UNSUPPORTED, check("not json").status)
        assertEquals(AnswerSourceSupportChecker.SupportStatus.UNSUPPORTED, checker("{}").checkSupport("q", "answer", emptyList()).status)
    }
}
