/*
 * End-to-end tests of the chat API over the shared context. Each test saves default LLM settings
 * first, then posts messages that return server-sent event streams answered by the StandInServer's
 * model. It checks the streamed events, the stored rows, and the list, read, rename, delete and
 * access rules.
 */
package de.braretix.ai.controller

import de.braretix.ai.IntegrationTest
import de.braretix.ai.config.ChatAssistantConfig
import org.springframework.beans.factory.annotation.Autowired
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.util.UUID
import kotlin.random.Random

class ChatJobsTest : IntegrationTest() {
    /**
     * A random profile per test instance keeps list counts apart from chats that other tests
     * create in the shared database.
     */
    private val profile = Random.nextLong(1_000, 1_000_000_000)
    private val token = token(profile)
    private val mapper = JsonMapper.builder().build()

    @Autowired
    lateinit var chatAssistantConfig: ChatAssistantConfig

    @BeforeEach
    fun settings() {
        // A question without settings ends in an error, and the last test removes the settings, so
        // they are saved again before every test.
        saveSettings()
    }

    /**
     * Posts to /api/chats for a new chat or to the chat's messages endpoint, then splits the SSE
     * body on blank lines into pairs of event name and JSON data. The data lines of one event are
     * concatenated.
     */
    private fun ask(message: String, chatId: String? = null, token: String = this.token): List<Pair<String, JsonNode>> {
        val body = client.post().uri(if (chatId == null) "/api/chats" else "/api/chats/$chatId/messages")
            .header("just-token", token).accept(MediaType.TEXT_EVENT_STREAM).bodyValue(mapOf("message" to message))
            .exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
        return body.split("\n\n").filter { it.isNotBlank() }.map { event ->
            val lines = event.lines()
            lines.first { it.startsWith("event:") }.removePrefix("event:") to
                mapper.readTree(lines.filter { it.startsWith("data:") }.joinToString("") { it.removePrefix("data:") })
        }
    }

    /**
     * Starts a chat and returns its id, taken from the chat_id event.
     */
    private fun newChat(message: String = "How many vacation days do employees get?") =
        ask(message).first { it.first == "chat_id" }.second.path("chatId").asString()

    private fun get(uri: String, token: String = this.token) = client.get().uri(uri).header("just-token", token).exchange()

    /**
     * Runs a count query with the chat id bound as a UUID.
     */
    private fun count(sql: String, chatId: String) = jdbc.queryForObject(sql, Int::class.java, UUID.fromString(chatId))

    @Test
    fun `a first question streams an answer from the found document and stores the chat`() {
        val events = ask("How many vacation days do employees get?")
        val names = events.map { it.first }.distinct()
        // The distinct event names must appear in exactly this first-seen order, so a reordered
        // stream fails.
        assertEquals(listOf("chat_id", "user_message_id", "status", "delta", "sources", "assistant_message_id", "title", "done"), names)
        assertTrue(events.any { it.first == "status" && it.second.path("status").asString() == "SEARCHING" })
        val answer = events.filter { it.first == "delta" }.joinToString("") { it.second.path("markdownDelta").asString() }
        assertTrue(answer.contains("30 days of paid vacation"), answer)
        val sources = events.single { it.first == "sources" }.second.path("sources").toList()
        assertTrue(sources.any {
            it.path("sourceId").asString() == "WIKI_ARTICLE,3f2b8c1e-5d4a-4b7e-9c6f-1a2b3c4d5e6f" &&
                it.path("uri").asString() == "/just/wiki/articles/WIKI_ARTICLE,3f2b8c1e-5d4a-4b7e-9c6f-1a2b3c4d5e6f"
        }, "$sources")
        val chatId = events.first { it.first == "chat_id" }.second.path("chatId").asString()
        // The chat is named after the start of its first question.
        assertEquals("How many vacation days do", jdbc.queryForObject("SELECT name FROM chat WHERE id = ?", String::class.java, UUID.fromString(chatId)))
        // Two messages are stored, and every streamed source is stored exactly once.
        assertEquals(2, count("SELECT count(*) FROM chat_message WHERE chat_id = ?", chatId))
        assertEquals(sources.size, count("SELECT count(*) FROM chat_message_source s JOIN chat_message m ON m.id = s.chat_message_id WHERE m.chat_id = ?", chatId))
    }

    @Test
    fun `a follow-up keeps the history, reads a pasted document and remembers its evidence`() {
        val chatId = newChat()
        // A follow-up in an existing chat sends no chat_id event, and the pasted document id makes
        // the model call a tool.
        val events = ask("What does DRIVE_DOCUMENT,9d5a02a2-3a4a-4341-963f-25255f11dbe3 say about hotel costs?", chatId)
        assertTrue(events.none { it.first == "chat_id" })
        assertTrue(events.any { it.first == "status" && it.second.path("status").asString() == "TOOL_CALLING" })
        val answer = events.filter { it.first == "delta" }.joinToString("") { it.second.path("markdownDelta").asString() }
        assertTrue(answer.contains("120 euros per night"), answer)
        // The tool-enabled model request for the follow-up must still contain the first question,
        // which proves the history is sent.
        assertTrue(standIn.modelRequests.last { it.contains("hotel costs") && it.contains("\"tools\"") }.contains("How many vacation days do employees get?"))
        // Both the document the tool read and the search evidence from the first turn are kept in
        // memory, told apart by ref id prefix.
        val remembered = jdbc.queryForList("SELECT ref_id FROM chat_evidence_memory_item WHERE chat_id = ?", String::class.java, UUID.fromString(chatId)).filterNotNull()
        assertTrue(remembered.any { it.startsWith("tool:just_inspect_document:DRIVE_DOCUMENT,9d5a02a2") }, "$remembered")
        assertTrue(remembered.any { it.startsWith("evidence_provider:rag_search:WIKI_ARTICLE") }, "$remembered")
    }

    @Test
    fun `evidence memory reaches later searches and is pruned to the recent messages`() {
        val chatId = newChat()
        // The window is changed on the shared config bean and restored in finally, so other tests
        // keep the configured value.
        val window = chatAssistantConfig.evidenceMemoryMessageRetentionWindow
        chatAssistantConfig.evidenceMemoryMessageRetentionWindow = 2
        try {
            ask("Where does the canteen serve lunch?", chatId)
        } finally {
            chatAssistantConfig.evidenceMemoryMessageRetentionWindow = window
        }
        // Memory from earlier turns is sent to the model; afterwards, only the newest evidence is
        // left stored.
        assertTrue(standIn.modelRequests.last { it.contains("canteen serve lunch") && it.contains("\"tools\"") }.contains("memoryEvidence"))
        val remembered = jdbc.queryForList("SELECT source_id FROM chat_evidence_memory_item WHERE chat_id = ?", String::class.java, UUID.fromString(chatId))
        assertEquals(listOf("POST,Kx7pQ2mZr9Ta"), remembered)
    }

    /** Runs [block] while the database refuses new rows of [table] that fail [check]. */
    private fun refusing(table: String, check: String, block: () -> Unit) {
        // NOT VALID applies the check to new rows only, so rows written by earlier tests cannot
        // block adding it.
        jdbc.execute("ALTER TABLE $table ADD CONSTRAINT refused_in_test CHECK ($check) NOT VALID")
        try {
            block()
        } finally {
            // Dropped in finally, because a leftover constraint would make unrelated tests fail.
            jdbc.execute("ALTER TABLE $table DROP CONSTRAINT refused_in_test")
        }
    }

    @Test
    fun `a failed save ends the stream with an error event, a failed memory item loses only itself`() {
        // If the user message cannot be saved, the whole stream is a single error event.
        refusing("chat_message", "message <> 'A message the database refuses'") {
            assertEquals(listOf("error"), ask("A message the database refuses").map { it.first })
        }
        // With assistant rows refused, sources and status still stream, but the stream ends with
        // error instead of done.
        refusing("chat_message", "message_type <> 'ASSISTANT'") {
            assertEquals(listOf("sources", "status", "error"), ask("How many vacation days do employees get?").map { it.first }.takeLast(3))
        }
        // A refused memory item is lost on its own: the answer completes and the other item is
        // still stored.
        refusing("chat_evidence_memory_item", "source_id <> 'PROFILE,42'") {
            val events = ask("How many vacation days do employees get?")
            assertEquals("done", events.last().first)
            val chatId = events.first { it.first == "chat_id" }.second.path("chatId").asString()
            val remembered = jdbc.queryForList("SELECT source_id FROM chat_evidence_memory_item WHERE chat_id = ?", String::class.java, UUID.fromString(chatId))
            assertEquals(listOf("WIKI_ARTICLE,3f2b8c1e-5d4a-4b7e-9c6f-1a2b3c4d5e6f"), remembered)
        }
    }

    @Test
    fun `the list holds only the caller's chats, most recently updated first`() {
        val first = newChat()
        val second = newChat("Where is the canteen?")
        // A chat under another profile must not count in this caller's list.
        ask("Who is Anna Berg?", token = token(profile + 1))
        // Renaming the older chat makes it the most recently updated, so it comes first although
        // it was created first.
        client.patch().uri("/api/chats/$first").header("just-token", token).bodyValue(mapOf("name" to "Renamed")).exchange().expectStatus().isOk
        get("/api/chats?page=0&size=1").expectStatus().isOk.expectBody()
            .jsonPath("$.content.length()").isEqualTo(1)
            .jsonPath("$.content[0].id").isEqualTo(first)
            .jsonPath("$.totalElements").isEqualTo(2)
            .jsonPath("$.totalPages").isEqualTo(2)
        get("/api/chats?page=1&size=1").expectStatus().isOk.expectBody().jsonPath("$.content[0].id").isEqualTo(second)
    }

    @Test
    fun `one chat is given to its owner alone`() {
        val chatId = newChat()
        get("/api/chats/$chatId").expectStatus().isOk.expectBody().jsonPath("$.id").isEqualTo(chatId)
        get("/api/chats/$chatId", token(profile + 1)).expectStatus().isForbidden
        get("/api/chats/${UUID.randomUUID()}").expectStatus().isNotFound
    }

    @Test
    fun `messages come newest first with their sources`() {
        val chatId = newChat()
        get("/api/chats/$chatId/messages").expectStatus().isOk.expectBody()
            .jsonPath("$.content.length()").isEqualTo(2)
            .jsonPath("$.content[0].messageType").isEqualTo("ASSISTANT")
            .jsonPath("$.content[0].sources[?(@.sourceId == 'WIKI_ARTICLE,3f2b8c1e-5d4a-4b7e-9c6f-1a2b3c4d5e6f')].uri")
            .isEqualTo("/just/wiki/articles/WIKI_ARTICLE,3f2b8c1e-5d4a-4b7e-9c6f-1a2b3c4d5e6f")
            .jsonPath("$.content[1].message").isEqualTo("How many vacation days do employees get?")
    }

    @Test
    fun `a chat is renamed, but not to a blank name`() {
        val chatId = newChat()
        client.patch().uri("/api/chats/$chatId").header("just-token", token).bodyValue(mapOf("name" to "Vacation"))
            .exchange().expectStatus().isOk.expectBody().jsonPath("$.name").isEqualTo("Vacation")
        // A name of only whitespace counts as blank.
        client.patch().uri("/api/chats/$chatId").header("just-token", token).bodyValue(mapOf("name" to " "))
            .exchange().expectStatus().isBadRequest
    }

    @Test
    fun `a deleted chat takes its messages, sources and evidence memory along`() {
        val chatId = newChat()
        client.delete().uri("/api/chats/$chatId").header("just-token", token).exchange().expectStatus().isOk
        get("/api/chats/$chatId").expectStatus().isNotFound
        assertEquals(0, count("SELECT count(*) FROM chat_message WHERE chat_id = ?", chatId))
        assertEquals(0, count("SELECT count(*) FROM chat_evidence_memory_item WHERE chat_id = ?", chatId))
        // Checks the whole table for sources without a message, not only this chat's sources.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM chat_message_source s LEFT JOIN chat_message m ON m.id = s.chat_message_id WHERE m.id IS NULL", Int::class.java))
    }

    @Test
    fun `access needs a valid token, the ai app and for settings the manage role`() {
        // A missing or unreadable token gets 401; a valid token for a tenant without the ai app
        // gets 403, and so does a settings request from a caller without the manage role.
        client.get().uri("/api/chats").exchange().expectStatus().isUnauthorized
        client.get().uri("/api/chats").header("just-token", "not-a-token").exchange().expectStatus().isUnauthorized
        client.post().uri("/api/chats").header("just-token", token(profile, TENANT_WITHOUT_AI)).bodyValue(mapOf("message" to "Hello"))
            .exchange().expectStatus().isForbidden
        get("/api/llm-settings").expectStatus().isForbidden
    }

    @Test
    fun `a question without LLM settings ends in an error event`() {
        // This removes the default tenant's settings from the shared database; the next test's
        // setup saves them again.
        llmSettingsService.removeLlmSettings(de.braretix.ai.model.TenantId(TENANT))
        val events = ask("How many vacation days do employees get?")
        assertEquals("NO_LLM_CREDENTIALS", events.single { it.first == "error" }.second.path("errorType").asString())
    }
}
