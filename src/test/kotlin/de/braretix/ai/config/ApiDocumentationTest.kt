/*
 * Fetches the generated OpenAPI documents with a valid token and checks which paths the default
 * group and the settings group contain.
 */
package de.braretix.ai.config

import de.braretix.ai.IntegrationTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.json.JsonMapper

class ApiDocumentationTest : IntegrationTest() {
    private fun document(path: String) = JsonMapper.builder().build().readTree(
        client.get().uri(path).header("just-token", token()).exchange().expectStatus().isOk
            .expectBody(String::class.java).returnResult().responseBody!!,
    )

    @Test
    fun `the default group documents every public operation and the settings group its own`() {
        val all = document("/v3/api-docs")
        val paths = all.path("paths").propertyNames().toSet()
        assertTrue(paths.containsAll(setOf("/api/chats", "/api/chats/{chatId}/messages", "/api/llm-settings")), "$paths")
        // Internal endpoints must stay out of the public document, and no operation may expose the
        // injected authContext parameter.
        assertTrue(paths.none { it.startsWith("/internal") }, "$paths")
        assertFalse(all.toString().contains("authContext"))
        // The settings group must hold exactly these four paths and no others.
        assertEquals(
            setOf("/api/llm-settings", "/api/llm-settings/providers", "/api/llm-settings/model", "/api/llm-settings/models"),
            document("/v3/api-docs/settings").path("paths").propertyNames().toSet(),
        )
    }
}
