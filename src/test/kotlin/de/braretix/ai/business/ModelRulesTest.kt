/*
 * Unit tests for building ref ids and for turning stream events into server-sent events.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmStreamEvent
import de.braretix.ai.model.RefId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelRulesTest {
    @Test
    fun `ref ids join their parts and leave out a blank section`() {
        // Parts are joined with colons, and a blank section key is left out instead of producing a
        // trailing colon.
        assertEquals("tool:web:42:page-3", RefId.build(RefId.Companion.ProviderType.TOOL, "web", "42", RefId.pageSectionKey(3)).value)
        assertEquals("evidence_provider:rag:7", RefId.build(RefId.Companion.ProviderType.EVIDENCE_PROVIDER, "rag", "7", " ").value)
        // Keyword section keys are normalised, so case and extra whitespace give the same key.
        assertEquals(RefId.keywordSectionKey("  Foo   Bar "), RefId.keywordSectionKey("foo bar"))
        // A colon inside a part is rejected, as are a negative chunk index and page 0, so pages
        // start at 1.
        assertThrows<IllegalArgumentException> { RefId.build(RefId.Companion.ProviderType.TOOL, "web", "42", "a:b") }
        assertThrows<IllegalArgumentException> { RefId.chunkSectionKey(-1) }
        assertThrows<IllegalArgumentException> { RefId.pageSectionKey(0) }
    }

    @Test
    fun `stream events carry their SSE names and fields`() {
        val events = listOf(
            LlmStreamEvent.TextDelta("a"), LlmStreamEvent.ThinkingDelta("b1", "t"),
            LlmStreamEvent.Completion("stop"), LlmStreamEvent.Failure(IllegalStateException("boom")),
        ).map { it.toServerSentEvent() }
        // Each event type maps to its own SSE name, and a failure carries the exception's simple
        // class name and its message.
        assertEquals(listOf("text", "thinking", "done", "error"), events.map { it.event() })
        assertEquals(mapOf("type" to "IllegalStateException", "message" to "boom"), events[3].data())
        assertEquals(mapOf("blockId" to "b1", "text" to "t"), events[1].data())
    }
}
