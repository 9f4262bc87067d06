/*
 * Builds, for one chat turn, a streaming LangChain4j assistant with two tools and database-backed
 * chat memory, and returns it bundled with an answer-support checker. create first resolves both
 * of the tenant's models, then builds per-turn helper objects. The same RefNumberProvider instance
 * goes to the memory loader, the search tool and the inspect tool. The same
 * StandaloneQuestionContext instance goes to the search tool and into the returned runtime. The
 * tools are built before the AiServices builder because it takes them as a
 * specification-to-executor map.
 */
package de.braretix.ai.business

import de.braretix.ai.business.tool.InternalKnowledgeSearchTool
import de.braretix.ai.business.tool.JustInspectDocumentTool
import de.braretix.ai.config.ChatAssistantConfig
import de.braretix.ai.exception.LlmNotAvailableException
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.ChatAssistantRuntime
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessageId
import de.braretix.search.shared.SearchServiceInternalConnector

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.service.AiServices
import dev.langchain4j.service.tool.BeforeToolExecution
import dev.langchain4j.service.tool.ToolExecutor

import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

import tools.jackson.databind.json.JsonMapper

@Service
class ChatAssistantFactory(
    private val evidenceMemoryService: EvidenceMemoryService,
    private val chatModelProvider: ChatModelProvider,
    private val memoryProvider: DatabaseBackedChatMemoryProvider,
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
    private val jsonMapper: JsonMapper,
    private val chatAssistantConfig: ChatAssistantConfig,
) {
    /**
     * Every call builds new helper, tool and cache instances, so no turn state is carried between
     * calls. Fails with LlmNotAvailableException before anything else is built if the tenant lacks
     * either model.
     */
    fun create(
        chatId: ChatId,
        authContext: AuthContext,
        eventEmitter: AssistantEventEmitter,
        currentUserMessageId: ChatMessageId,
    ): ChatAssistantRuntime {
        val tenantId = authContext.tenantId
        // The non-streaming model is used only by AnswerSourceSupportChecker; the streaming model
        // drives the assistant itself.
        val chatModel = chatModelProvider.getChatModel(tenantId)
            ?: throw LlmNotAvailableException("No LLM configured for tenant=$tenantId")
        val streamingChatModel = chatModelProvider.getAgenticStreamingChatModel(tenantId)
            ?: throw LlmNotAvailableException("No streaming LLM configured for tenant=$tenantId")
        // This one instance is handed to the memory loader and to both tools, so all of them draw
        // reference numbers from a shared provider.
        val refNumberProvider = RefNumberProvider()
        val standaloneQuestionContext = StandaloneQuestionContext()
        val searchTurnContext = SearchTurnContext()
        // Passed to the search tool as the method reference evidenceMemoryLoader::get rather than
        // as loaded data, so the tool decides when memory evidence is read.
        val evidenceMemoryLoader = EvidenceMemoryLoader(
            chatId = chatId,
            evidenceMemoryService = evidenceMemoryService,
            refNumberProvider = refNumberProvider,
            maxItems = chatAssistantConfig.evidenceMemoryMaxItems,
        )
        val internalKnowledgeSearchTool = InternalKnowledgeSearchTool(
            providers = createEvidenceProviders(authContext = authContext),
            eventEmitter = eventEmitter,
            refNumberProvider = refNumberProvider,
            turnContext = searchTurnContext,
            jsonMapper = jsonMapper,
            standaloneQuestionContext = standaloneQuestionContext,
            memoryEvidence = evidenceMemoryLoader::get,
        )
        val modelTools = createTools(
            authContext = authContext,
            eventEmitter = eventEmitter,
            refNumberProvider = refNumberProvider,
            internalKnowledgeSearchTool = internalKnowledgeSearchTool,
        )
        // Memory is loaded with the current user message excluded, so the message being answered
        // is not read back from stored history. maxToolInvocations caps tool rounds twice: once in
        // the request transformer and once through maxToolCallingRoundTrips.
        val assistant: ChatAssistant = AiServices.builder(ChatAssistant::class.java)
            .streamingChatModel(streamingChatModel)
            .systemMessageProvider {
                // An override that is empty or only whitespace counts as absent and falls back to
                // the default prompt.
                if (chatAssistantConfig.systemPromptOverride.isNotBlank()) {
                    // The built-in prompt, DEFAULT_SYSTEM_PROMPT, refers to the tools by name and to
                    // the JSON fields of their outputs (currentEvidence, memoryEvidence,
                    // followUpCandidates). Renaming a tool or changing its output shape means
                    // updating that text to match.
                    chatAssistantConfig.systemPromptOverride
                } else {
                    ChatAssistant.DEFAULT_SYSTEM_PROMPT
                }
            }
            .chatMemoryProvider { memoryId ->
                memoryProvider.get(
                    memoryId = memoryId,
                    excludeMessageId = currentUserMessageId.id,
                )
            }
            .chatRequestTransformer(ToolCallPolicyRequestTransformer(maxToolRounds = chatAssistantConfig.maxToolInvocations))
            .tools(modelTools)
            .beforeToolExecution { request: BeforeToolExecution ->
                LOG.debug(
                    "beforeToolExecution: toolName={}, args={}",
                    request.request().name(),
                    request.request().arguments()
                )
            }
            .toolExecutionErrorHandler { error, toolExecutionErrorContext ->
                LOG.warn("Tool execution error: toolName={}, args={}, message={}", toolExecutionErrorContext.toolExecutionRequest().name(), toolExecutionErrorContext.toolExecutionRequest().arguments(), error.message, error)
                // Rethrowing after logging makes a failing tool end the whole assistant run
                // instead of returning an error result to the model.
                throw error
            }
            .maxToolCallingRoundTrips(chatAssistantConfig.maxToolInvocations)
            .build()
        // The runtime carries the StandaloneQuestionContext already given to the search tool, so
        // callers see the same instance the tool uses.
        return ChatAssistantRuntime(
            assistant = assistant,
            answerSourceSupportChecker = AnswerSourceSupportChecker(chatModel = chatModel),
            standaloneQuestionContext = standaloneQuestionContext,
        )
    }

    /**
     * Only one provider is configured: a RAG search scoped to the caller's authContext, capped at
     * evidenceProviderMaxItems results.
     */
    private fun createEvidenceProviders(authContext: AuthContext): List<EvidenceProvider> = listOf(
        RagSearchEvidenceProvider(
            searchServiceInternalConnector = searchServiceInternalConnector,
            maxK = chatAssistantConfig.evidenceProviderMaxItems,
            authContext = authContext,
        ),
    )

    /**
     * The CachedDocumentProvider is built once per create call, so any cache it holds lasts only
     * for this assistant. Entries are keyed by each tool's specification.
     */
    private fun createTools(
        authContext: AuthContext,
        eventEmitter: AssistantEventEmitter,
        refNumberProvider: RefNumberProvider,
        internalKnowledgeSearchTool: InternalKnowledgeSearchTool,
    ): Map<ToolSpecification, ToolExecutor> {
        val cachedDocumentProvider = CachedDocumentProvider(
            authContext = authContext,
            searchServiceInternalConnector = searchServiceInternalConnector,
        )
        val justInspectDocumentTool = JustInspectDocumentTool(
            eventEmitter = eventEmitter,
            documentProvider = cachedDocumentProvider,
            refNumberProvider = refNumberProvider,
            jsonMapper = jsonMapper,
        )
        return mapOf(
            internalKnowledgeSearchTool.specification() to internalKnowledgeSearchTool.executor(),
            justInspectDocumentTool.specification() to justInspectDocumentTool.executor(),
        )
    }

    companion object {
        /**
         * Used only by the assistant's before-tool debug hook and its tool error handler.
         */
        private val LOG = LoggerFactory.getLogger(ChatAssistantFactory::class.java)
    }
}
