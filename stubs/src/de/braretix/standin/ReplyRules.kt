// Stand-in LLM: how the stand-in server's model replies, computed from the request alone.
// 1. tools offered and no tool result since the last user message: one tool call,
//    read_internal_document (page 1) when the user text holds a canonical document id, else
//    search_internal_knowledge with the user text;
// 2. after a search result with followUpCandidates but no currentEvidence: read the first one;
// 3. else an answer built from the evidence in the tool results (title and the sentences that share
//    words with the question), or a refusal sentence and one question where there is none;
// 4. a source-support-checker input (generatedAnswer, sourceCandidates): JSON with status and the
//    refNums of the candidates whose content shares words with the answer;
// 5. no tools: a short text from the user text (a title from the first words after "User message:").
package de.braretix.standin

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

object ReplyRules {
    data class Message(val role: String, val text: String)

    sealed interface Reply {
        data class Text(val text: String) : Reply

        data class ToolCall(val name: String, val arguments: String) : Reply
    }

    private const val SEARCH_TOOL = "search_internal_knowledge"
    private const val READ_TOOL = "read_internal_document"
    private val CANONICAL_ID = Regex("(WIKI_ARTICLE|DRIVE_DOCUMENT),[0-9a-fA-F-]{36}|POST,[A-Za-z0-9_-]{12}")
    private val mapper = JsonMapper.builder().build()

    fun reply(messages: List<Message>, tools: List<String>, toolChoiceNone: Boolean): Reply {
        val lastUser = messages.indexOfLast { it.role == "user" }
        val userText = messages.getOrNull(lastUser)?.text.orEmpty()
        json(userText)?.takeIf { it.has("generatedAnswer") }?.let { return Reply.Text(supportCheck(it)) }
        val results = messages.drop(lastUser + 1).filter { it.role == "tool" }.mapNotNull { json(it.text) }
        if (tools.isNotEmpty() && !toolChoiceNone) {
            if (results.isEmpty()) {
                val documentId = CANONICAL_ID.find(userText)?.value
                if (documentId != null && READ_TOOL in tools) return readCall(documentId)
                if (SEARCH_TOOL in tools) {
                    return Reply.ToolCall(SEARCH_TOOL, mapper.writeValueAsString(mapOf("precisionQuery" to userText, "bm25Query" to terms(userText).take(6).joinToString(" "))))
                }
            } else {
                val last = results.last()
                val candidate = last.path("followUpCandidates").path("documents").firstOrNull()?.path("id")?.asString()
                val alreadyRead = results.map { it.path("resourceId").asString("") }
                if (last.path("tool").asString("") == SEARCH_TOOL && last.path("currentEvidence").isEmpty && candidate != null &&
                    candidate !in alreadyRead && READ_TOOL in tools
                ) {
                    return readCall(candidate)
                }
            }
        }
        if (tools.isEmpty()) return Reply.Text(shortText(userText))
        return Reply.Text(answer(userText, results))
    }

    /** The text in several pieces, as a model streams it. */
    fun deltas(text: String): List<String> = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.chunked(3) { it.joinToString("") }.toList()

    private fun readCall(resourceId: String) =
        Reply.ToolCall(READ_TOOL, mapper.writeValueAsString(mapOf("resourceId" to resourceId, "mode" to "PAGE", "page" to 1)))

    private fun answer(question: String, results: List<JsonNode>): String {
        val questionTerms = terms(question).toSet()
        val evidence = results.flatMap { result ->
            result.path("currentEvidence").toList() + result.path("memoryEvidence").path("items").toList() +
                listOfNotNull(result.path("evidence").takeIf { it.isObject }?.let { item ->
                    mapOf("title" to item.path("title").asString(""),
                        "content" to (result.path("content").asString("") + result.path("snippets").joinToString(" ") { it.path("text").asString("") }))
                }).map { mapper.valueToTree<JsonNode>(it) }
        }
        val parts = evidence.mapNotNull { item ->
            val sentences = item.path("content").asString("").split(Regex("(?<=[.!?])\\s+|\\n+"))
                .map { it.trim() }.filter { sentence -> sentence.isNotEmpty() && terms(sentence).any { it in questionTerms } }
            if (sentences.isEmpty()) null else "**${item.path("title").asString("")}**: ${sentences.take(2).joinToString(" ")}"
        }.distinct()
        return if (parts.isEmpty()) {
            "I cannot provide a reliable answer because sufficient information was not found. Which document or topic do you mean?"
        } else {
            parts.joinToString("\n\n")
        }
    }

    private fun supportCheck(input: JsonNode): String {
        val answerTerms = terms(input.path("generatedAnswer").asString("")).toSet()
        val used = input.path("sourceCandidates")
            .filter { candidate -> terms(candidate.path("content").asString("")).any { it in answerTerms } }
            .map { it.path("refNum").asInt() }
        return mapper.writeValueAsString(mapOf("status" to if (used.isEmpty()) "UNSUPPORTED" else "SUPPORTED", "usedRefNums" to used))
    }

    private fun shortText(userText: String): String {
        val source = userText.substringAfter("User message:", userText).trim()
        val words = source.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return if ("User message:" in userText) words.take(5).joinToString(" ") else "Generated from your prompt: ${words.take(12).joinToString(" ")}"
    }

    private fun terms(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }.distinct()

    private fun json(text: String): JsonNode? =
        if (text.trimStart().startsWith("{")) runCatching { mapper.readTree(text) }.getOrNull() else null
}
