/*
 * Talks to configured LLM providers to list models, pick a recommended model and find which chat
 * API mode works, turning every failure into an LlmProviderException with an error type. The
 * catalog supplies URLs, API types and candidate lists, and the chat model factory builds the
 * streaming model used for validation. Validation sends one real tool-enabled request per mode and
 * waits on a future, trying chat completions before responses. All errors pass through
 * mapToProviderException, which checks an HTTP status in the cause chain first, then transport
 * causes, then top-level LangChain4j types, then timeouts, and ends in UNKNOWN.
 */
package de.braretix.ai.business

import com.fasterxml.jackson.core.JacksonException

import de.braretix.ai.exception.LlmProviderException
import de.braretix.ai.model.LlmApiMode
import de.braretix.ai.model.LlmApiType
import de.braretix.ai.model.LlmProviderErrorType
import de.braretix.ai.model.LlmSettings

import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.exception.HttpException
import dev.langchain4j.exception.InternalServerException
import dev.langchain4j.exception.LangChain4jException
import dev.langchain4j.exception.ModelNotFoundException
import dev.langchain4j.exception.RateLimitException
import dev.langchain4j.exception.UnresolvedModelServerException
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.mistralai.MistralAiModels
import dev.langchain4j.model.openai.OpenAiModelCatalog

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import org.springframework.stereotype.Service

/**
 * Holds no state beyond the two injected services. listModels and validateAndResolveApiMode report
 * every failure as an LlmProviderException, while the recommended-model methods can also throw
 * argument or state errors from require or the catalog.
 */
@Service
class LlmProviderClient(
    private val chatModelFactory: ChatModelFactory,
    private val llmProviderCatalog: LlmProviderCatalog,
) {
    /**
     * The catalog may replace url with a separate listing base URL, and any failure, including an
     * unreachable URL, is mapped by mapProviderExceptions.
     */
    fun listModels(
        url: String,
        apiKey: String,
    ): List<String> =
        mapProviderExceptions {
            val modelListing = llmProviderCatalog.resolveModelListing(url)
            // This when is the lambda's result, so it must cover every LlmApiType, and a new API
            // type needs its own branch here.
            when (modelListing.apiType) {
                LlmApiType.MISTRAL -> {
                    MistralAiModels
                        .builder()
                        .baseUrl(modelListing.baseUrl)
                        .apiKey(apiKey)
                        .build()
                        .availableModels()
                        .content()
                        .map { it.id }
                }
                // Custom URLs also land here, because resolveModelListing falls back to the
                // OpenAI-compatible type when no configured provider owns the URL.
                LlmApiType.OPENAI -> {
                    OpenAiModelCatalog
                        .builder()
                        .baseUrl(modelListing.baseUrl)
                        .apiKey(apiKey)
                        .build()
                        .listModels()
                        .map { it.name() }
                }
            }
        }

    /**
     * Checks which of the recommended models is available on the provider and returns the first
     * match. Returns null if none of them is available; fails if the provider has no recommended
     * models configured.
     */
    fun resolveRecommendedModel(settings: LlmSettings): String? {
        // Candidate order is preference order: with candidates [a, b] and available models {b, c},
        // the find below returns b.
        val candidates = llmProviderCatalog.recommendedModelCandidates(settings.providerId)
        // Throws IllegalArgumentException before any network call when the provider has no
        // candidate list.
        require(candidates.isNotEmpty()) { "Provider ${settings.providerId} has no recommended models configured" }
        // resolveUrl runs outside mapProviderExceptions, so its errors for a missing base URL or
        // custom url reach the caller unmapped.
        val availableModels =
            listModels(llmProviderCatalog.resolveUrl(settings), settings.apiKey).toSet()

        // Null when no candidate is offered, e.g. candidates [a] with available models {c}.
        return candidates.find { it in availableModels }
    }

    /**
     * Picks the recommended model, then probes which API mode works with it, and returns settings
     * with both filled in; having no available candidate is reported as MODEL_NOT_FOUND.
     */
    fun resolveAndValidateRecommendedModel(settings: LlmSettings): LlmSettings {
        val resolvedModel =
            resolveRecommendedModel(settings)
                ?: throw LlmProviderException(
                    errorType = LlmProviderErrorType.MODEL_NOT_FOUND,
                    message =
                        "None of the recommended models for provider ${settings.providerId} are available for this API key",
                )

        // The model must be set before validation so the probe request targets the resolved model,
        // not the one the caller passed in.
        val settingsWithModel = settings.copy(model = resolvedModel)

        return settingsWithModel.copy(
            apiMode = validateAndResolveApiMode(settingsWithModel),
        )
    }

    /**
     * Sends up to two real validation requests and returns the first mode that succeeds; otherwise
     * it throws the mapped error of the last attempt.
     */
    fun validateAndResolveApiMode(settings: LlmSettings): LlmApiMode {
        val apiType = llmProviderCatalog.resolveProviderApiType(settings.providerId)
        val chatCompletionsValidationError =
            validateSettingsOrThrowable(settings.copy(apiMode = LlmApiMode.CHAT_COMPLETIONS))
        if (chatCompletionsValidationError == null) {
            return LlmApiMode.CHAT_COMPLETIONS
        }

        val mappedChatCompletionsError = mapToProviderException(chatCompletionsValidationError)
        // Only OpenAI-type providers get a second try with RESPONSES, and only for error types
        // outside NO_FALLBACK_ERROR_TYPE: BAD_CREDENTIALS is thrown at once, while SERVER_ERROR
        // moves on to the second try.
        if (apiType != LlmApiType.OPENAI || mappedChatCompletionsError.errorType in NO_FALLBACK_ERROR_TYPE) {
            throw mappedChatCompletionsError
        }

        val responsesValidationError =
            validateSettingsOrThrowable(settings.copy(apiMode = LlmApiMode.RESPONSES))
        if (responsesValidationError == null) {
            return LlmApiMode.RESPONSES
        }

        // When both modes fail, the responses error is reported and the chat-completions error is
        // dropped.
        throw mapToProviderException(responsesValidationError)
    }

    /**
     * Turns any Throwable from the probe into a return value, with null meaning the mode works, so
     * the caller can choose the fallback without nested try blocks.
     */
    private fun validateSettingsOrThrowable(settings: LlmSettings): Throwable? =
        runCatching {
            validateSettingsForMode(settings)
        }.exceptionOrNull()

    /**
     * Builds a fresh streaming model for these settings and blocks the calling thread until a
     * complete response, an error or the timeout.
     */
    private fun validateSettingsForMode(settings: LlmSettings) {
        // Bridges the callback-based streaming API to a blocking wait; the first completion wins,
        // and CompletableFuture ignores any later one.
        val response = CompletableFuture<ChatResponse>()
        // One short user message plus one tool definition, so the probe also fails when the
        // endpoint or model rejects tool definitions.
        val request =
            ChatRequest
                .builder()
                .messages(UserMessage.from(VALIDATION_MESSAGE))
                .toolSpecifications(VALIDATION_TOOL_SPECIFICATION)
                .build()
        // Errors thrown synchronously while building the model or starting the chat leave this
        // method directly and are caught by validateSettingsOrThrowable.
        chatModelFactory
            .buildAgenticStreamingChatModel(settings)
            .chat(
                request,
                object : StreamingChatResponseHandler {
                    override fun onPartialResponse(partialResponse: String) {
                        // only the complete response matters for validation
                    }

                    override fun onCompleteResponse(completeResponse: ChatResponse) {
                        response.complete(completeResponse)
                    }

                    override fun onError(error: Throwable) {
                        response.completeExceptionally(error)
                    }
                },
            )

        try {
            // The wait is the chat model timeout plus a 5 000 ms margin. With the 3 min model
            // timeout it gives up after 185 000 ms, so the model's own timeout error normally
            // arrives first. Otherwise the TimeoutException thrown here is mapped to SERVER_ERROR.
            response.get(CHAT_MODEL_TIMEOUT.toMillis() + VALIDATION_TIMEOUT_MARGIN_MILLIS, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            // Unwraps the callback's error so mapToProviderException sees it at the top, where the
            // type-only checks such as AuthenticationException can match it; a TimeoutException
            // from get is not wrapped and passes through unchanged.
            throw e.cause ?: e
        }
    }

    /**
     * Runs block and rethrows any Throwable as an LlmProviderException, leaving an existing
     * LlmProviderException untouched.
     */
    private fun <T> mapProviderExceptions(block: () -> T): T =
        try {
            block()
        } catch (throwable: Throwable) {
            throw mapToProviderException(throwable)
        }

    /**
     * findCause searches up to 20 levels of the cause chain, but the specific and generic mappers
     * inspect only the top-level type, so a wrapped AuthenticationException ends as UNKNOWN unless
     * an earlier check matches its chain.
     */
    private fun mapToProviderException(throwable: Throwable): LlmProviderException {
        // Returned as is, so an already mapped error keeps its type and is not wrapped twice.
        if (throwable is LlmProviderException) {
            return throwable
        }
        // The HTTP status of an HttpException anywhere in the cause chain takes precedence
        // over the type-based mappings below.
        throwable.findCause<HttpException>()?.let {
            return toProviderException(it, throwable)
        }
        // Transport checks come before the LangChain4j types, so a LangChain4j exception caused by
        // an UnknownHostException becomes URL_NOT_RESOLVABLE, not UNKNOWN.
        mapTransportException(throwable)?.let { return it }
        mapSpecificProviderException(throwable)?.let { return it }
        mapGenericLangChainException(throwable)?.let { return it }
        // Catches the TimeoutException from the bounded get in validateSettingsForMode, which none
        // of the earlier mappers recognise.
        if (throwable.findCause<TimeoutException>() != null) {
            return LlmProviderException(
                errorType = LlmProviderErrorType.SERVER_ERROR,
                message = "Timed out waiting for a response from the LLM provider",
                cause = throwable,
            )
        }

        // Fallback for anything unrecognised, keeping the original message when there is one.
        return LlmProviderException(
            errorType = LlmProviderErrorType.UNKNOWN,
            message = throwable.message ?: "Failed to talk to the LLM provider",
            cause = throwable,
        )
    }

    /**
     * Classifies by status code and body, but keeps the whole original throwable as cause rather
     * than only the HttpException.
     */
    private fun toProviderException(
        exception: HttpException,
        original: Throwable,
    ): LlmProviderException {
        // The message is treated as the response body; null becomes empty, so the markup check and
        // the marker search still work.
        val body = exception.message.orEmpty()
        // Markup instead of an API payload means the URL points at a website, not at an LLM API.
        if (body.looksLikeMarkup()) {
            // Example: a 404 answered with a page starting with <!DOCTYPE becomes INVALID_RESPONSE
            // whatever the status, with at most the first 200 characters in the message.
            return LlmProviderException(
                errorType = LlmProviderErrorType.INVALID_RESPONSE,
                message =
                    "Expected an LLM API response but got markup (status ${exception.statusCode()}): " +
                        body.summarize(),
                cause = original,
            )
        }
        // A blank body falls back to a status-only text: status 502 with an empty body gives
        // SERVER_ERROR and "LLM API error (status 502)".
        return LlmProviderException(
            errorType = toErrorType(exception.statusCode(), body),
            message = body.ifBlank { "LLM API error (status ${exception.statusCode()})" },
            cause = original,
        )
    }

    /**
     * Each findCause walks the whole chain, so priority comes from the order of these checks, not
     * from depth: an SSLException caused by a SocketTimeoutException gives URL_NOT_RESOLVABLE.
     */
    private fun mapTransportException(throwable: Throwable): LlmProviderException? {
        // Checked before the IOException catch-all, because JacksonException is an IOException
        // subtype and would otherwise be reported as a connection problem.
        throwable.findCause<JacksonException>()?.let { jackson ->
            return LlmProviderException(
                errorType = LlmProviderErrorType.INVALID_RESPONSE,
                message = "Could not parse the response of the LLM API: ${jackson.message}",
                cause = throwable,
            )
        }
        // Must come before the HttpTimeoutException check, since HttpConnectTimeoutException is
        // its subclass and would otherwise map to SERVER_ERROR instead of URL_NOT_RESOLVABLE.
        throwable.findCause<HttpConnectTimeoutException>()?.let { return urlNotResolvable(throwable, it) }
        throwable.findCause<UnknownHostException>()?.let { return urlNotResolvable(throwable, it) }
        throwable.findCause<ConnectException>()?.let { return urlNotResolvable(throwable, it) }
        throwable.findCause<NoRouteToHostException>()?.let { return urlNotResolvable(throwable, it) }
        throwable.findCause<SSLException>()?.let { return urlNotResolvable(throwable, it) }
        // Request timeouts, unlike connect timeouts, map to SERVER_ERROR.
        throwable.findCause<HttpTimeoutException>()?.let {
            return LlmProviderException(
                errorType = LlmProviderErrorType.SERVER_ERROR,
                message = "The LLM API did not respond in time",
                cause = throwable,
            )
        }
        // Placed before the IOException check because SocketTimeoutException is an IOException
        // subtype.
        throwable.findCause<SocketTimeoutException>()?.let {
            return LlmProviderException(
                errorType = LlmProviderErrorType.SERVER_ERROR,
                message = "The LLM API did not respond in time",
                cause = throwable,
            )
        }
        // Any remaining I/O failure, e.g. a connection reset, is reported as an unreachable URL.
        throwable.findCause<IOException>()?.let { return urlNotResolvable(throwable, it) }
        return null
    }

    /**
     * The message uses the matched cause's text, or its class name when it has none, e.g. "please
     * check the url: UnknownHostException".
     */
    private fun urlNotResolvable(
        original: Throwable,
        cause: Throwable,
    ) = LlmProviderException(
        errorType = LlmProviderErrorType.URL_NOT_RESOLVABLE,
        message =
            "Could not connect to the LLM API host, please check the url: " +
                (cause.message ?: cause::class.simpleName),
        cause = original,
    )

    /**
     * Matches only the top-level type, so these exceptions must arrive unwrapped, which the
     * ExecutionException unwrapping in validateSettingsForMode provides.
     */
    private fun mapSpecificProviderException(throwable: Throwable): LlmProviderException? =
        when (throwable) {
            is AuthenticationException -> {
                val message = throwable.message.orEmpty()
                val type =
                    if (mentionsMissingScopes(message)) {
                        LlmProviderErrorType.MISSING_SCOPES
                    } else {
                        LlmProviderErrorType.BAD_CREDENTIALS
                    }
                // Unlike the other branches here, a blank message, not just a null one, is
                // replaced by a default.
                LlmProviderException(errorType = type, message = message.ifBlank { "Bad credentials" }, cause = throwable)
            }
            is RateLimitException ->
                LlmProviderException(
                    errorType = LlmProviderErrorType.RATE_LIMITED,
                    message = throwable.message ?: "Rate limit or quota exceeded",
                    cause = throwable,
                )
            is ModelNotFoundException ->
                LlmProviderException(
                    errorType = LlmProviderErrorType.MODEL_NOT_FOUND,
                    message = throwable.message ?: "Model not found",
                    cause = throwable,
                )
            is UnresolvedModelServerException ->
                LlmProviderException(
                    errorType = LlmProviderErrorType.URL_NOT_RESOLVABLE,
                    message = throwable.message ?: "Could not resolve the LLM API host",
                    cause = throwable,
                )
            else -> null
        }

    /**
     * Also checks the top-level type only; anything outside LangChain4j returns null and goes on
     * to the timeout check.
     */
    private fun mapGenericLangChainException(throwable: Throwable): LlmProviderException? =
        when (throwable) {
            // Only exceptions where the status code is unknown land here
            is InternalServerException -> {
                // Listed before the LangChain4jException branch, which as its supertype would
                // otherwise catch it and report UNKNOWN.
                LlmProviderException(
                    errorType = LlmProviderErrorType.SERVER_ERROR,
                    message = throwable.message ?: "LLM API server error",
                    cause = throwable,
                )
            }
            is LangChain4jException -> {
                // Any other LangChain4j exception becomes UNKNOWN with its own message.
                LlmProviderException(
                    errorType = LlmProviderErrorType.UNKNOWN,
                    message = throwable.message ?: "LLM API error",
                    cause = throwable,
                )
            }
            else -> null
        }

    companion object {
        /**
         * Error types that end validateAndResolveApiMode after the chat-completions attempt; any
         * other type, e.g. SERVER_ERROR or URL_NOT_RESOLVABLE, still lets an OpenAI-type provider
         * try RESPONSES.
         */
        private val NO_FALLBACK_ERROR_TYPE =
            setOf(
                LlmProviderErrorType.BAD_CREDENTIALS,
                LlmProviderErrorType.MODEL_NOT_FOUND,
                LlmProviderErrorType.RATE_LIMITED,
            )

        private const val VALIDATION_MESSAGE = "ping"

        /**
         * A tool with one required string parameter, input, that is only described to the model;
         * nothing here runs it.
         */
        private val VALIDATION_TOOL_SPECIFICATION =
            ToolSpecification
                .builder()
                .name("validation_echo")
                .description("Validation-only no-op tool")
                .parameters(
                    JsonObjectSchema
                        .builder()
                        .addStringProperty("input")
                        .required("input")
                        .build(),
                ).build()

        private const val VALIDATION_TIMEOUT_MARGIN_MILLIS = 5_000L

        /**
         * Searched as substrings in any letter case, both in AuthenticationException messages and
         * in 401 response bodies.
         */
        private val MISSING_SCOPE_MARKERS =
            listOf(
                "missing scopes",
                "insufficient permissions",
                "insufficient_permissions",
                "insufficient scope",
                "insufficient_scope",
            )

        /**
         * Maximum number of characters of a markup body copied into an INVALID_RESPONSE message.
         */
        private const val BODY_SUMMARY_LENGTH = 200

        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private val HTTP_SERVER_ERROR_RANGE = 500..599

        /**
         * The first matching branch wins, so 401 with a scope marker must stay above plain 401;
         * 403 is always MISSING_SCOPES whatever the body, and statuses such as 400 or 302 become
         * UNKNOWN.
         */
        private fun toErrorType(
            statusCode: Int,
            body: String,
        ): LlmProviderErrorType =
            when {
                statusCode == HTTP_UNAUTHORIZED && mentionsMissingScopes(body) -> LlmProviderErrorType.MISSING_SCOPES
                statusCode == HTTP_UNAUTHORIZED -> LlmProviderErrorType.BAD_CREDENTIALS
                statusCode == HTTP_FORBIDDEN -> LlmProviderErrorType.MISSING_SCOPES
                statusCode == HTTP_NOT_FOUND -> LlmProviderErrorType.MODEL_NOT_FOUND
                statusCode == HTTP_TOO_MANY_REQUESTS -> LlmProviderErrorType.RATE_LIMITED
                statusCode in HTTP_SERVER_ERROR_RANGE -> LlmProviderErrorType.SERVER_ERROR
                else -> LlmProviderErrorType.UNKNOWN
            }

        private fun mentionsMissingScopes(body: String): Boolean = MISSING_SCOPE_MARKERS.any { body.contains(it, ignoreCase = true) }

        /**
         * Leading whitespace is skipped, so spaces followed by an html tag count; XML bodies also
         * match, and an empty string does not.
         */
        private fun String.looksLikeMarkup(): Boolean = trimStart().startsWith("<")

        /**
         * Strings shorter than the limit are returned whole.
         */
        private fun String.summarize(): String = take(BODY_SUMMARY_LENGTH)
    }
}

/**
 * Caps the cause walk so a chain that loops back on itself cannot make findCause run forever;
 * causes deeper than 20 links are not inspected.
 */
private const val MAX_CAUSE_DEPTH = 20

/** Finds the first cause with the requested type, or null. */
private inline fun <reified T : Throwable> Throwable.findCause(): T? =
    generateSequence(this) { it.cause }
        .take(MAX_CAUSE_DEPTH)
        .filterIsInstance<T>()
        .firstOrNull()
