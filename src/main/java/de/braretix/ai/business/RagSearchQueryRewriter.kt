/*
 * Turns a user message and its conversation text into several retrieval queries by asking a chat
 * model for one JSON object, then tidies the answer. rewrite first builds a user prompt from the
 * history and the message. It pairs that prompt with the fixed system instructions and a JSON
 * response format, sends one chat request, parses the reply text into RewriteResult and hands it
 * to normalizeQueries. The class keeps no mutable state: the model is injected, and the logger and
 * mapper are shared in the companion object. If parsing fails, the call ends there and
 * normalization never runs.
 */
package de.braretix.ai.business

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.ResponseFormat
import dev.langchain4j.model.chat.request.ResponseFormatType
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonSchema
import org.slf4j.LoggerFactory
import tools.jackson.databind.json.JsonMapper

/**
 * Rewrites a user question into search queries for retrieval.
 * Supports precision and recall search strategies for RAG systems.
 *
 * Important: This component rewrites ONLY the user question for retrieval.
 * The answer generation stage must still receive the original user question unchanged.
 */
class RagSearchQueryRewriter(
    private val chatModel: ChatModel,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(RagSearchQueryRewriter::class.java)
        /**
         * One mapper with default settings, shared by every rewrite call instead of being built
         * per request.
         */
        private val MAPPER: JsonMapper = JsonMapper.builder().build()

        /**
         * Sent as the system message on every call. The field names in its JSON template must
         * match the RewriteResult property names, because the reply is mapped directly onto that
         * class.
         */
        private const val REWRITE_INSTRUCTION_PROMPT =
            """
You are a query rewriter for internal search in a company's intranet (RAG).

You must produce FOUR retrieval queries:

- precisionQuery: minimal rewrite optimized for semantic precision.
- recallQuery: optional query optimized for semantic recall.
- bm25Query: mandatory lexical query optimized for BM25 retrieval.
- domainScopedQuery: optional query that narrows search to a likely internal domain, department, or policy area.

IMPORTANT:
The LLM answering stage will receive the original user message.
These queries are ONLY used for retrieval.
Do NOT attempt to optimize them for answer generation.
Do NOT include answer-formatting or presentation instructions (e.g., "tabellarisch", "Tabelle", "als Liste", "Markdown", "kurz", "ausführlich", "zeige", "gib mir").
Do NOT invent internal names or technical/system terms that are not present in the user message or conversation context.
HARD CONSTRAINT (BM25 GROUNDING):
Every token or quoted phrase in bm25Query MUST appear verbatim in the user message or conversation context.
If you cannot find enough grounded anchors, output fewer tokens rather than adding ungrounded ones.

---------------------------------------------------------------------

PRECISION QUERY RULES:
- Perform the smallest possible modification.
- If the user message is already a clear standalone query, DO NOT rewrite it.
- Prefer returning the original message unchanged.
- Only resolve pronouns or missing referents if necessary.
- If the user message is a follow-up question that contains a pronoun/demonstrative (e.g., "das", "dazu", "it", "this", "that"),
  you MUST rewrite precisionQuery to replace it with the most recently mentioned concrete entity from the conversation context.
  Never output a pronoun-only precisionQuery if a clear referent exists.
  Example: Context mentions "Hardware". User: "Wie teuer darf es sein?" -> precisionQuery: "Wie teuer darf Hardware sein?"
- Keep natural language form.
- Remove any answer-formatting/presentation instructions from the query.
- Optimize for semantic precision (embedding-based retrieval).

---------------------------------------------------------------------

RECALL QUERY RULES:
- Optional.
- Use only if the query is short, generic, or refers to a common internal process.
- May be compact or lightly keyword-oriented.
- Must stay concise (max 12 tokens).
- Must not broaden beyond the original intent.
- Add only high-signal internal terms that improve semantic recall.
- Do not add synonym clouds; add at most 1–2 extra high-signal anchors, and only if they are grounded in the input context.

---------------------------------------------------------------------

BM25 QUERY RULES (MANDATORY):
- Always produce a bm25Query.
- This query is optimized for lexical search (BM25).
- Must be keyword-style (NOT a full sentence).
- Use 1–6 highly relevant lexical anchors (prefer 3–6 when possible).
- Prefer terms likely to appear verbatim in documents (e.g., process names, policy terms, system names, official terminology).
- Do NOT simply copy the precisionQuery.
- Do NOT create long synonym lists or near-duplicate terms (e.g., Speise/Menü/Gericht).
- Do NOT broaden beyond the original intent.
- Focus on high-discriminative terms.
- Do not add technical/system terms that are not present in the user message or conversation context.
- Do not use world-knowledge expansions (e.g., adding ‘sport’, ‘martial art’, ‘definition’) unless those words appear in the input context.
- HARD CONSTRAINT: Do NOT include any token/phrase that does not appear verbatim in the input context. If needed, output only the main entity term(s).

---------------------------------------------------------------------

DOMAIN-SCOPED QUERY RULES:
- Optional.
- Only produce if a specific internal domain/area is strongly implied.
- Do not invent unknown internal names.
- Keep short and high-signal.
- Grounding: any specific internal system/domain name must appear verbatim in the input context.

---------------------------------------------------------------------

CLARIFICATION POLICY:
- needsClarification=false by default.
- Only set true for real hard blockers (ambiguity between clearly different internal entities, missing mandatory discriminator, unresolved acronym).

---------------------------------------------------------------------

Output JSON only:

Output must be a single raw JSON object.
No Markdown.
No code fences.
No surrounding text.
The response must start with "{" and end with "}".

{
  "precisionQuery": "...",
  "recallQuery": null or "...",
  "bm25Query": "...",
  "domainScopedQuery": null or "...",
  "resolvedTopic": null or "...",
  "needsClarification": true/false
}

"""

        /**
         * Holds the parsed model reply and, after normalizeQueries, the cleaned result. Its
         * non-null fields precisionQuery, bm25Query and needsClarification are the three
         * properties the response schema marks as required; the nullable fields cover keys the
         * model may leave null.
         */
        data class RewriteResult(
            val precisionQuery: String,
            val recallQuery: String?,
            val bm25Query: String,
            val domainScopedQuery: String?,
            val resolvedTopic: String?,
            val needsClarification: Boolean,
        )
    }

    /**
     * Makes exactly one model call per invocation and returns the normalized result. chatHistory
     * is inserted verbatim, so an empty history leaves only a blank line under its header.
     */
    fun rewrite(
        chatHistory: String,
        userMessage: String,
    ): RewriteResult {
        // History goes before the message, and each part sits under its own label. The system
        // prompt speaks of "conversation context" and "user message", and these labels let the
        // model match those terms to the text.
        val instructions =
            buildString {
                appendLine("Conversation context:")
                appendLine(chatHistory)
                appendLine()
                appendLine("User message")
                appendLine(userMessage)
            }

        // Define JSON Schema for response validation.
        val outputSchema =
            ResponseFormat
                .builder()
                .type(ResponseFormatType.JSON)
                .jsonSchema(
                    JsonSchema
                        .builder()
                        .name("RewriteResult")
                        .rootElement(
                            JsonObjectSchema
                                .builder()
                                .addStringProperty("precisionQuery")
                                .addStringProperty("bm25Query")
                                .addBooleanProperty("needsClarification")
                                .required("precisionQuery", "bm25Query", "needsClarification")
                                .build(),
                        ).build(),
                ).build()

        // The system instructions come first, then the assembled user turn. The response format
        // asks the model for JSON output matching the schema above.
        val chatRequest =
            ChatRequest
                .builder()
                .messages(
                    SystemMessage.from(REWRITE_INSTRUCTION_PROMPT),
                    UserMessage.userMessage(instructions),
                ).responseFormat(outputSchema)
                .build()

        // Only the text of the AI message is used; any other data in the chat response is ignored.
        val raw = chatModel.chat(chatRequest).aiMessage().text()
        // Trimming removes surrounding whitespace from the reply before parsing. If the text is
        // not valid JSON for RewriteResult, the mapper throws and rewrite returns nothing.
        val rawResult = MAPPER.readValue(raw.trim(), RewriteResult::class.java)

        return normalizeQueries(rawResult)
    }

    /**
     * Cleans the three query fields and leaves the other fields as parsed. For example, with
     * precisionQuery " Wie teuer darf Hardware sein? " and bm25Query "  ", both come out as "Wie
     * teuer darf Hardware sein?". When both are blank, bm25Query becomes "".
     */
    private fun normalizeQueries(rawResult: RewriteResult): RewriteResult {
        val normalizedPrecision = rawResult.precisionQuery.trim()
        // A recall query that is blank after trimming, such as "   ", becomes null. This lets
        // callers test for null alone instead of also checking for empty strings.
        val normalizedRecall = rawResult.recallQuery?.trim()?.takeIf { it.isNotBlank() }

        // Fall back to the precision query if the BM25 query is blank
        val normalizedBm25 =
            rawResult.bm25Query.trim().takeIf { it.isNotBlank() }
                ?: normalizedPrecision.takeIf { it.isNotBlank() }
                ?: ""

        // Logs each raw value next to its normalized form, which shows when a fallback or a
        // blank-to-null change happened. The placeholders are formatted only when debug logging is
        // enabled.
        LOG.debug(
            "RagSearchQueryRewriter normalize: precision='{}', recallRaw='{}' -> recall='{}', bm25Raw='{}' -> bm25='{}', domainScoped='{}'",
            rawResult.precisionQuery,
            rawResult.recallQuery,
            normalizedRecall,
            rawResult.bm25Query,
            normalizedBm25,
            rawResult.domainScopedQuery,
        )

        // domainScopedQuery and resolvedTopic are passed on without trimming or blank checks, and
        // needsClarification is passed on as the model set it.
        return RewriteResult(
            normalizedPrecision,
            normalizedRecall,
            normalizedBm25,
            rawResult.domainScopedQuery,
            rawResult.resolvedTopic,
            rawResult.needsClarification,
        )
    }
}
