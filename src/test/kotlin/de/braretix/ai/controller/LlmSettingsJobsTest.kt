package de.braretix.ai.controller

import de.braretix.ai.IntegrationTest
import de.braretix.ai.business.RecommendedModelRefreshJob
import de.braretix.ai.model.TenantId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class LlmSettingsJobsTest : IntegrationTest() {
    @Autowired
    lateinit var refreshJob: RecommendedModelRefreshJob

    /**
     * Holds the list that was served when the test instance was built. The refresh test replaces
     * standInSettings.models with a new list (List minus returns a copy), so this reference stays
     * the full list for restoreModels and for the expected model lists.
     */
    private val served = standInSettings.models

    @BeforeEach
    fun noSettings() {
        // Removing the settings first makes the "no settings" expectations (404, available=false,
        // the 5xx on generation) hold whatever order the tests run in.
        llmSettingsService.removeLlmSettings(TenantId(TENANT))
    }

    @AfterEach
    fun restoreModels() {
        standInSettings.models = served
    }

    private fun put(body: Map<String, Any>) =
        client.put().uri("/api/llm-settings").header("just-token", token()).bodyValue(body).exchange()

    /**
     * Returns the model and the API mode joined by a slash, e.g. "model-small/CHAT_COMPLETIONS".
     * JdbcTemplate.queryForObject throws when the tenant has no row, so call this only after a
     * successful save.
     */
    private fun storedMode() = jdbc.queryForObject("SELECT model || '/' || api_mode FROM llm_settings WHERE tenant_id = ?", String::class.java, TENANT)

    @Test
    fun `settings are read with the key masked, and none gives 404`() {
        client.get().uri("/api/llm-settings").header("just-token", token()).exchange().expectStatus().isNotFound
        saveSettings()
        // The expected key is its first six characters followed by 34 asterisks.
        client.get().uri("/api/llm-settings").header("just-token", token()).exchange().expectStatus().isOk.expectBody()
            .jsonPath("$.providerId").isEqualTo("open-llm")
            .jsonPath("$.url").isEqualTo("http://localhost:${standIn.port}/openai/v1")
            .jsonPath("$.apiKey").isEqualTo("sk-loc" + "*".repeat(34))
    }

    @Test
    fun `the providers are the configured ones plus Custom`() {
        // The configured providers come first, in order, and CUSTOM comes last. That is why index
        // 0 is open-llm and index 2 is CUSTOM.
        client.get().uri("/api/llm-settings/providers").header("just-token", token()).exchange().expectStatus().isOk.expectBody()
            .jsonPath("$[*].id").isEqualTo(listOf("open-llm", "mistral", "CUSTOM"))
            .jsonPath("$[0].supportsRecommendedModel").isEqualTo(true)
            .jsonPath("$[2].customizable").isEqualTo(true)
    }

    @Test
    fun `saving probes the provider and resolves the API mode and the recommended model`() {
        put(mapOf("providerId" to "open-llm", "apiKey" to "sk-local", "model" to "model-small")).expectStatus().isOk
        assertEquals("model-small/CHAT_COMPLETIONS", storedMode())
        put(mapOf("providerId" to "open-llm", "apiKey" to "sk-local", "model" to "model-responses")).expectStatus().isOk
        assertEquals("model-responses/RESPONSES", storedMode())
        // Here the body names no model, and the saved model comes back as model-large.
        put(mapOf("providerId" to "open-llm", "apiKey" to "sk-local", "useRecommendedModel" to true))
            .expectStatus().isOk.expectBody().jsonPath("$.model").isEqualTo("model-large")
        // A CUSTOM body without a url is refused, even with a valid key and model.
        put(mapOf("providerId" to "CUSTOM", "apiKey" to "sk-local", "model" to "model-small")).expectStatus().isBadRequest
        // Naming no model and not asking for the recommended one is a 400.
        put(mapOf("providerId" to "open-llm", "apiKey" to "sk-local")).expectStatus().isBadRequest
        // The probe's failure reason reaches the client in errorDetail: a refused key gives
        // BAD_CREDENTIALS, and an unknown model gives MODEL_NOT_FOUND on the next call.
        put(mapOf("providerId" to "open-llm", "apiKey" to "wrong", "model" to "model-small"))
            .expectStatus().isBadRequest.expectBody().jsonPath("$.errorDetail").isEqualTo("BAD_CREDENTIALS")
        put(mapOf("providerId" to "mistral", "apiKey" to "sk-local", "model" to "unknown"))
            .expectStatus().isBadRequest.expectBody().jsonPath("$.errorDetail").isEqualTo("MODEL_NOT_FOUND")
        // None of the refused saves replaced the row, so the recommended model-large from the
        // earlier save is still stored.
        assertEquals("model-large/CHAT_COMPLETIONS", storedMode())
    }

    @Test
    fun `a chat question works through the Responses API for a responses-only model`() {
        saveSettings(model = "model-responses")
        val body = client.post().uri("/api/chats").header("just-token", token(77)).bodyValue(mapOf("message" to "Where does the canteen serve lunch?"))
            .exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
        assertTrue(body.contains("event:done") && body.contains("ground floor")) { body }
        assertTrue(standIn.modelRequests.last { it.contains("canteen") && it.contains("\"tools\"") }.contains("\"input\""))
    }

    @Test
    fun `the model is changed and validated`() {
        saveSettings(providerId = "mistral")
        client.patch().uri("/api/llm-settings/model").header("just-token", token()).bodyValue(mapOf("model" to "model-small"))
            .exchange().expectStatus().isOk.expectBody().jsonPath("$.model").isEqualTo("model-small")
        client.patch().uri("/api/llm-settings/model").header("just-token", token()).bodyValue(mapOf("model" to "unknown"))
            .exchange().expectStatus().isBadRequest
    }

    @Test
    fun `models are listed for saved and for given settings of both provider types`() {
        saveSettings(providerId = "mistral")
        // The GET lists models for the saved settings, and the POST lists them for a url and key
        // that are not saved. Both must equal the full served list.
        client.get().uri("/api/llm-settings/models").header("just-token", token()).exchange().expectStatus().isOk
            .expectBody().jsonPath("$").isEqualTo(served)
        client.post().uri("/api/llm-settings/models").header("just-token", token())
            .bodyValue(mapOf("url" to "http://localhost:${standIn.port}/openai/v1", "apiKey" to "sk-local"))
            .exchange().expectStatus().isOk.expectBody().jsonPath("$").isEqualTo(served)
    }

    @Test
    fun `removed settings are gone`() {
        saveSettings()
        client.delete().uri("/api/llm-settings").header("just-token", token()).exchange().expectStatus().isNoContent
        client.get().uri("/api/llm-settings").header("just-token", token()).exchange().expectStatus().isNotFound
    }

    @Test
    fun `the refresh moves a tenant to the first recommended model still served`() {
        saveSettings(useRecommendedModel = true)
        // Stops serving the model the tenant was moved to on save. The refresh should then pick
        // model-small, whose mode resolves to CHAT_COMPLETIONS.
        standInSettings.models = served - "model-large"
        refreshJob.refresh()
        assertEquals("model-small/CHAT_COMPLETIONS", storedMode())
    }

    @Test
    fun `internal generation streams text for a tenant with settings`() {
        saveSettings()
        // The internal endpoint takes the tenant as a TENANT,<uuid> query parameter and is called
        // here without a token header.
        client.post().uri("/internal/llm/generate/stream?tenantId=TENANT,$TENANT")
            .bodyValue(mapOf("systemPrompt" to "Be brief", "prompt" to "Write a welcome note"))
            .exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!.let { body ->
                assertTrue(body.contains("event:text") && body.contains("welcome note") && body.contains("event:done")) { body }
            }
        // A prompt of one space counts as blank and is refused with a JSON error before any
        // streaming.
        client.post().uri("/internal/llm/generate/stream?tenantId=TENANT,$TENANT")
            .bodyValue(mapOf("systemPrompt" to "Be brief", "prompt" to " ")).exchange()
            .expectStatus().isBadRequest.expectBody().jsonPath("$.error").isEqualTo("prompt must not be blank")
        llmSettingsService.removeLlmSettings(TenantId(TENANT))
        // Once the settings are removed, generation fails with a server error rather than a 400.
        client.post().uri("/internal/llm/generate/stream?tenantId=TENANT,$TENANT")
            .bodyValue(mapOf("systemPrompt" to "Be brief", "prompt" to "Hello")).exchange().expectStatus().is5xxServerError
    }

    @Test
    fun `a key the provider no longer accepts ends generation and chat in an error event`() {
        // Writing the row with SQL skips the provider probe, which would refuse this key when
        // saving through the API. The values follow the table's column order, so this insert must
        // change if columns are added or reordered.
        jdbc.update("INSERT INTO llm_settings VALUES (?, 'open-llm', NULL, 'revoked', 'model-large', 'CHAT_COMPLETIONS', false, now(), now())", TENANT)
        val generation = client.post().uri("/internal/llm/generate/stream?tenantId=TENANT,$TENANT")
            .bodyValue(mapOf("systemPrompt" to "Be brief", "prompt" to "Hello")).exchange()
            .expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
        // The response status is still 200. The failure arrives inside the stream as an
        // event:error, naming the exception for generation and LLM_UNAUTHORIZED for chat.
        assertTrue(generation.contains("event:error") && generation.contains("AuthenticationException")) { generation }
        val chat = client.post().uri("/api/chats").header("just-token", token(78)).bodyValue(mapOf("message" to "Hello"))
            .exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
        assertTrue(chat.contains("event:error") && chat.contains("LLM_UNAUTHORIZED")) { chat }
    }

    @Test
    fun `availability follows the saved settings`() {
        // Availability is answered as the plain text true or false.
        client.get().uri("/internal/llm/available?tenantId=TENANT,$TENANT").exchange().expectBody(String::class.java).isEqualTo("false")
        saveSettings()
        client.get().uri("/internal/llm/available?tenantId=TENANT,$TENANT").exchange().expectBody(String::class.java).isEqualTo("true")
    }
}
