/*
 * Builds LangChain4j chat models from one tenant's LlmSettings, in three flavours: blocking,
 * streaming, and agentic streaming. Each build method first resolves the base URL and provider API
 * type through LlmProviderCatalog, then narrows the API mode with resolvedApiMode. From those two
 * values it picks a Mistral, OpenAI Responses or OpenAI chat-completions builder. All builders
 * share the requestLogging flag and the listener list from traceListeners, which labels each trace
 * with the concrete model class name. On the chat-completions path, URLs for which isJustAiUrl
 * holds get extra builder settings.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmApiMode
import de.braretix.ai.model.LlmApiType
import de.braretix.ai.model.LlmSettings

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.listener.ChatModelListener
import dev.langchain4j.model.chat.request.DefaultChatRequestParameters
import dev.langchain4j.model.chat.request.ToolChoice
import dev.langchain4j.model.mistralai.MistralAiChatModel
import dev.langchain4j.model.mistralai.MistralAiStreamingChatModel
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiChatRequestParameters
import dev.langchain4j.model.openai.OpenAiResponsesChatModel
import dev.langchain4j.model.openai.OpenAiResponsesStreamingChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * requestLogging comes from just.ai.requestLogging and defaults to false; it switches both request
 * and response logging on every builder. llmTraceLogger is optional, and when it is null models
 * are built without listeners.
 */
@Service
class ChatModelFactory(
    private val llmProviderCatalog: LlmProviderCatalog,
    @Value("\${just.ai.requestLogging:false}")
    private val requestLogging: Boolean,
    private val llmTraceLogger: LlmTraceLogger? = null,
) {
    /**
     * Builds a fresh blocking model on each call; no instance is kept here. Thinking output is
     * switched off on the Mistral and chat-completions paths.
     */
    fun buildChatModel(settings: LlmSettings): ChatModel {
        val baseUrl = llmProviderCatalog.resolveUrl(settings)
        val apiType = llmProviderCatalog.resolveProviderApiType(settings.providerId)
        // For a MISTRAL provider a requested RESPONSES mode becomes CHAT_COMPLETIONS here, so on
        // that path apiMode only affects the trace labels.
        val apiMode = resolvedApiMode(apiType, settings.apiMode)

        // As an expression with no else branch, this when must cover every LlmApiType value, so
        // adding a provider type stops compilation until all three build methods handle it.
        return when (apiType) {
            LlmApiType.MISTRAL ->
                MistralAiChatModel
                    .builder()
                    .baseUrl(baseUrl)
                    .apiKey(settings.apiKey)
                    .modelName(settings.model)
                    .timeout(CHAT_MODEL_TIMEOUT)
                    .logRequests(requestLogging)
                    .logResponses(requestLogging)
                    .listeners(traceListeners(settings, baseUrl, apiType, apiMode, "MistralAiChatModel"))
                    .returnThinking(false)
                    .build()

            LlmApiType.OPENAI ->
                when (apiMode) {
                    // The Responses builder gets no timeout or returnThinking call, unlike the
                    // other two paths, so the library's own defaults apply there.
                    LlmApiMode.RESPONSES ->
                        OpenAiResponsesChatModel
                            .builder()
                            .baseUrl(baseUrl)
                            .apiKey(settings.apiKey)
                            .modelName(settings.model)
                            .logRequests(requestLogging)
                            .logResponses(requestLogging)
                            .listeners(traceListeners(settings, baseUrl, apiType, apiMode, "OpenAiResponsesChatModel"))
                            .build()

                    LlmApiMode.CHAT_COMPLETIONS -> {
                        // The builder is held in a variable so the JustAi parameters can be added
                        // conditionally before build; the builder is changed in place, so the
                        // value returned by customParameters is not needed.
                        val builder =
                            OpenAiChatModel
                                .builder()
                                .baseUrl(baseUrl)
                                .apiKey(settings.apiKey)
                                .modelName(settings.model)
                                .timeout(CHAT_MODEL_TIMEOUT)
                                .logRequests(requestLogging)
                                .logResponses(requestLogging)
                                .listeners(traceListeners(settings, baseUrl, apiType, apiMode, "OpenAiChatModel"))
                                .returnThinking(false)
                        // Only when isJustAiUrl holds for the resolved URL are the parameters from
                        // disableJustAiThinking set on the builder; other OpenAI-compatible URLs
                        // get none.
                        if (baseUrl.isJustAiUrl()) {
                            builder.customParameters(disableJustAiThinking())
                        }
                        builder.build()
                    }
                }
        }
    }

    /**
     * Same URL, type and mode resolution and the same branching as buildChatModel, but it yields
     * streaming models whose trace labels name the streaming classes.
     */
    fun buildStreamingChatModel(settings: LlmSettings): StreamingChatModel {
        val baseUrl = llmProviderCatalog.resolveUrl(settings)
        val apiType = llmProviderCatalog.resolveProviderApiType(settings.providerId)
        val apiMode = resolvedApiMode(apiType, settings.apiMode)

        return when (apiType) {
            LlmApiType.MISTRAL ->
                MistralAiStreamingChatModel
                    .builder()
                    .baseUrl(baseUrl)
                    .apiKey(settings.apiKey)
                    .modelName(settings.model)
                    .timeout(CHAT_MODEL_TIMEOUT)
                    .logRequests(requestLogging)
                    .logResponses(requestLogging)
                    .listeners(traceListeners(settings, baseUrl, apiType, apiMode, "MistralAiStreamingChatModel"))
                    .returnThinking(false)
                    .build()

            LlmApiType.OPENAI ->
                when (apiMode) {
                    LlmApiMode.RESPONSES ->
                        OpenAiResponsesStreamingChatModel
                            .builder()
                            .baseUrl(baseUrl)
                            .apiKey(settings.apiKey)
                            .modelName(settings.model)
                            .logRequests(requestLogging)
                            .logResponses(requestLogging)
                            .listeners(
                                traceListeners(
                                    settings = settings,
                                    baseUrl = baseUrl,
                                    apiType = apiType,
                                    apiMode = apiMode,
                                    modelClass = "OpenAiResponsesStreamingChatModel",
                                ),
                            ).build()

                    LlmApiMode.CHAT_COMPLETIONS -> {
                        val builder =
                            OpenAiStreamingChatModel
                                .builder()
                                .baseUrl(baseUrl)
                                .apiKey(settings.apiKey)
                                .modelName(settings.model)
                                .timeout(CHAT_MODEL_TIMEOUT)
                                .logRequests(requestLogging)
                                .logResponses(requestLogging)
                                .listeners(
                                    traceListeners(
                                        settings = settings,
                                        baseUrl = baseUrl,
                                        apiType = apiType,
                                        apiMode = apiMode,
                                        modelClass = "OpenAiStreamingChatModel",
                                    ),
                                )
                        if (baseUrl.isJustAiUrl()) {
                            builder.customParameters(disableJustAiThinking())
                        }
                        // As in the blocking variant, thinking content is not returned on this
                        // path.
                        builder
                            .returnThinking(false)
                            .build()
                    }
                }
        }
    }

    /**
     * Streaming model for tool-using conversations. Unlike buildStreamingChatModel, the Mistral
     * and chat-completions paths default toolChoice to AUTO, which lets the model decide whether
     * to call a tool, and they return thinking content.
     */
    fun buildAgenticStreamingChatModel(settings: LlmSettings): StreamingChatModel {
        val baseUrl = llmProviderCatalog.resolveUrl(settings)
        val apiType = llmProviderCatalog.resolveProviderApiType(settings.providerId)
        val apiMode = resolvedApiMode(apiType, settings.apiMode)

        return when (apiType) {
            LlmApiType.MISTRAL ->
                MistralAiStreamingChatModel
                    .builder()
                    .baseUrl(baseUrl)
                    .apiKey(settings.apiKey)
                    .modelName(settings.model)
                    .timeout(CHAT_MODEL_TIMEOUT)
                    .logRequests(requestLogging)
                    .logResponses(requestLogging)
                    .listeners(traceListeners(settings, baseUrl, apiType, apiMode, "MistralAiStreamingChatModel"))
                    .defaultRequestParameters(
                        DefaultChatRequestParameters
                            .builder()
                            .toolChoice(ToolChoice.AUTO)
                            .build(),
                    ).returnThinking(true)
                    .build()

            LlmApiType.OPENAI ->
                when (apiMode) {
                    // This path sets no default request parameters, so the AUTO tool choice used
                    // by the other two branches is not applied here.
                    LlmApiMode.RESPONSES ->
                        OpenAiResponsesStreamingChatModel
                            .builder()
                            .baseUrl(baseUrl)
                            .apiKey(settings.apiKey)
                            .modelName(settings.model)
                            .logRequests(requestLogging)
                            .logResponses(requestLogging)
                            .listeners(
                                traceListeners(
                                    settings = settings,
                                    baseUrl = baseUrl,
                                    apiType = apiType,
                                    apiMode = apiMode,
                                    modelClass = "OpenAiResponsesStreamingChatModel",
                                ),
                            ).build()

                    LlmApiMode.CHAT_COMPLETIONS -> {
                        val builder =
                            OpenAiStreamingChatModel
                                .builder()
                                .baseUrl(baseUrl)
                                .apiKey(settings.apiKey)
                                .modelName(settings.model)
                                .timeout(CHAT_MODEL_TIMEOUT)
                                .logRequests(requestLogging)
                                .logResponses(requestLogging)
                                .listeners(
                                    traceListeners(
                                        settings = settings,
                                        baseUrl = baseUrl,
                                        apiType = apiType,
                                        apiMode = apiMode,
                                        modelClass = "OpenAiStreamingChatModel",
                                    ),
                                ).defaultRequestParameters(
                                    OpenAiChatRequestParameters
                                        .builder()
                                        .toolChoice(ToolChoice.AUTO)
                                        .build(),
                                ).returnThinking(true)

                        // For JustAi URLs the agentic model sets a low reasoning effort instead of
                        // the disableJustAiThinking parameters used by the other two build
                        // methods.
                        if (baseUrl.isJustAiUrl()) {
                            builder.applyJustAiStreamingChatModelConfig()
                        }

                        builder.build()
                    }
                }
        }
    }

    /**
     * Wraps the call context in an LlmTraceLogger.Target, using the enum names for apiType and
     * apiMode. With no llmTraceLogger the elvis falls back to an empty list, so builders always
     * receive a non-null list.
     */
    private fun traceListeners(
        settings: LlmSettings,
        baseUrl: String,
        apiType: LlmApiType,
        apiMode: LlmApiMode,
        modelClass: String,
    ): List<ChatModelListener> =
        llmTraceLogger?.listeners(
            LlmTraceLogger.Target(
                providerId = settings.providerId,
                baseUrl = baseUrl,
                model = settings.model,
                apiType = apiType.name,
                apiMode = apiMode.name,
                modelClass = modelClass,
            ),
        ) ?: emptyList()

    // Only OpenAI providers honour the requested API mode; all others use chat completions.
    private fun resolvedApiMode(
        apiType: LlmApiType,
        requestedApiMode: LlmApiMode,
    ): LlmApiMode =
        if (apiType == LlmApiType.OPENAI) {
            // Example: OPENAI with RESPONSES stays RESPONSES, while MISTRAL with RESPONSES yields
            // CHAT_COMPLETIONS.
            requestedApiMode
        } else {
            LlmApiMode.CHAT_COMPLETIONS
        }

    /**
     * Used only by buildAgenticStreamingChatModel for JustAi URLs. It changes the builder in place
     * and returns nothing, so the caller keeps building from its own reference.
     */
    private fun OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder.applyJustAiStreamingChatModelConfig() {
        reasoningEffort("low")
    }
}
