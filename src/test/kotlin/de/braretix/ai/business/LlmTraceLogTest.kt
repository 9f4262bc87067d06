/*
 * Checks the DEBUG trace output of LlmTraceLogger end to end. It generates once at the normal
 * level, raises the trace logger to DEBUG for a second generation, and then parses the captured
 * console lines as JSON.
 */
package de.braretix.ai.business

import de.braretix.ai.IntegrationTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.logging.LogLevel
import org.springframework.boot.logging.LoggingSystem
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import tools.jackson.databind.json.JsonMapper

@ExtendWith(OutputCaptureExtension::class)
class LlmTraceLogTest : IntegrationTest() {
    @Autowired
    lateinit var loggingSystem: LoggingSystem

    private fun generate() {
        // The tenant goes in as a query parameter, and the streamed body is read fully so the
        // exchange has finished before the log is inspected.
        client.post().uri("/internal/llm/generate/stream?tenantId=TENANT,$TENANT")
            .bodyValue(mapOf("systemPrompt" to "Be brief", "prompt" to "Trace this prompt")).exchange()
            .expectStatus().isOk.expectBody(String::class.java).returnResult()
    }

    @Test
    fun `at DEBUG each model request and response is one JSON line with one trace id`(output: CapturedOutput) {
        saveSettings()
        generate()
        // The first generation, at the default level, must log no request event, which proves
        // tracing is off by default.
        assertFalse(output.all.contains("\"event\":\"request\""))
        loggingSystem.setLogLevel(LlmTraceLogger.TRACE_LOGGER_NAME, LogLevel.DEBUG)
        try {
            generate()
        } finally {
            loggingSystem.setLogLevel(LlmTraceLogger.TRACE_LOGGER_NAME, LogLevel.INFO)
        }
        val mapper = JsonMapper.builder().build()
        // Each line is cut from its first {"event" onward so the log pattern prefix does not break
        // JSON parsing.
        val lines = output.all.lines().filter { it.contains(LlmTraceLogger.TRACE_LOGGER_NAME) && it.contains("{\"event\"") }
            .map { mapper.readTree(it.substring(it.indexOf("{\"event\""))) }
        assertEquals(listOf("request", "response"), lines.map { it.path("event").asString() })
        assertEquals(1, lines.map { it.path("traceId").asString() }.toSet().size)
        // The target fields are joined in a fixed order; the provider and model are the defaults
        // that saveSettings() stores.
        assertEquals("open-llm/model-large/OPENAI/CHAT_COMPLETIONS/OpenAiStreamingChatModel/localhost",
            lines[0].path("target").let { t -> listOf("providerId", "model", "apiType", "apiMode", "modelClass", "host").joinToString("/") { t.path(it).asString() } })
    }
}
