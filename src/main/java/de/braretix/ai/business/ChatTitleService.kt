/*
 * Asks the tenant's chat model for a short title for one user message and its answer, then cleans
 * the reply down to a single line. buildPrompt fills a fixed instruction template, and
 * generateTitle returns null when the tenant has no model or nothing usable comes back.
 */
package de.braretix.ai.business

import de.braretix.ai.model.TenantId

import org.springframework.stereotype.Service

@Service
class ChatTitleService(
    private val chatModelProvider: ChatModelProvider
) {
    fun generateTitle(tenantId: TenantId, userMessage: String, answer: String): String? {
        val chatModel = chatModelProvider.getChatModel(tenantId) ?: return null
        val prompt = buildPrompt(userMessage, answer)

        val rawTitle = chatModel.chat(prompt)

        // For a reply such as "Trip planning" in quotes followed by a second line, this yields
        // Trip planning. Quotes are removed only when they surround the whole trimmed text, and
        // only the first line is kept. A blank result becomes null.
        return rawTitle
            ?.trim()
            ?.removeSurrounding("\"")
            ?.lineSequence()
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    private fun buildPrompt(userMessage: String, answer: String): String {
        return """
        Generate a short and concise title (3-6 words) for the following conversation.

        The title should:
        - summarize the main topic
        - be specific and meaningful
        - NOT contain quotes
        - NOT be a full sentence
        - be in the same language as the user message
        - be plaintext, NOT markdown

        User message:
        $userMessage

        Assistant answer:
        $answer

        Title:
        """.trimIndent()
    }
}
