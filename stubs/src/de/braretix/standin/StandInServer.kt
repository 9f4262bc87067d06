// Stand-in server for what these machines cannot reach, on the JDK's HTTP server:
// - the Toro context service: GET /context/api/v1/appConfig/availableApps lists the core apps of
//   every configured tenant (ToroConnector keeps those of the caller's tenant);
// - an LLM provider under any base path (for example /openai/v1 or /mistral/v1): GET .../models,
//   POST .../chat/completions (OpenAI and Mistral clients) and POST .../responses (OpenAI Responses
//   API), streamed or not. Its replies are computed from the request by the rules of ReplyRules.
// Settings: a properties file (stubs/stand-in.properties), see StandInSettings.
package de.braretix.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.io.File
import java.net.InetSocketAddress
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors

/**
 * tenant.<uuid>.apps: the core apps of a tenant (comma-separated); llm.keys: the accepted API keys;
 * llm.models: the served models; llm.responses-only-models: models served only by the Responses API.
 */
class StandInSettings(
    val tenantApps: Map<UUID, List<String>>,
    val apiKeys: Set<String>,
    @Volatile var models: List<String>,
    val responsesOnlyModels: Set<String>,
) {
    companion object {
        fun load(file: File): StandInSettings {
            val properties = Properties().apply { file.reader().use { load(it) } }
            fun list(name: String) = properties.getProperty(name, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val tenants = properties.stringPropertyNames().filter { it.startsWith("tenant.") && it.endsWith(".apps") }
            return StandInSettings(
                tenantApps = tenants.associate { UUID.fromString(it.removePrefix("tenant.").removeSuffix(".apps")) to list(it) },
                apiKeys = list("llm.keys").toSet(),
                models = list("llm.models"),
                responsesOnlyModels = list("llm.responses-only-models").toSet(),
            )
        }
    }
}

class StandInServer(private val settings: StandInSettings, port: Int = 0) {
    private val mapper = JsonMapper.builder().build()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = server.address.port

    /** The bodies of the model requests received, oldest first. */
    val modelRequests = java.util.concurrent.ConcurrentLinkedQueue<String>()

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.use { runCatching { handle(it) }.onFailure { error -> send(it, 500, error(error.toString(), "server_error")) } }
        }
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        if (path == "/context/api/v1/appConfig/availableApps") {
            val apps = settings.tenantApps.flatMap { (tenant, apps) -> apps.map { mapOf("appId" to "APP,${it}_$tenant", "type" to "CORE") } }
            return send(exchange, 200, apps)
        }
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key !in settings.apiKeys) return send(exchange, 401, error("Incorrect API key provided", "invalid_api_key"))
        when {
            exchange.requestMethod == "GET" && path.endsWith("/models") ->
                send(exchange, 200, mapOf("object" to "list", "data" to settings.models.map { mapOf("id" to it, "object" to "model", "owned_by" to "stand-in") }))
            exchange.requestMethod == "POST" && path.endsWith("/chat/completions") -> chatCompletions(exchange)
            exchange.requestMethod == "POST" && path.endsWith("/responses") -> responses(exchange)
            else -> send(exchange, 404, error("Unknown path $path", "not_found"))
        }
    }

    /** Refuses an unknown model; null when the model is served. */
    private fun modelError(model: String): Map<String, Any>? =
        if (model in settings.models) null else error("The model `$model` does not exist", "model_not_found")

    private fun chatCompletions(exchange: HttpExchange) {
        val request = mapper.readTree(exchange.requestBody.readAllBytes().also { modelRequests += String(it) })
        val model = request.path("model").asString()
        modelError(model)?.let { return send(exchange, 404, it) }
        if (model in settings.responsesOnlyModels) {
            return send(exchange, 400, error("The model `$model` is only available in the Responses API", "unsupported_api"))
        }
        val messages = request.path("messages").toList().map { ReplyRules.Message(it.path("role").asString(), text(it.path("content"))) }
        val tools = request.path("tools").toList().map { it.path("function").path("name").asString() }
        val reply = ReplyRules.reply(messages, tools, request.path("tool_choice").asString("") == "none")
        val id = "chatcmpl-${UUID.randomUUID()}"
        val toolCalls = (reply as? ReplyRules.Reply.ToolCall)?.let {
            listOf(mapOf("index" to 0, "id" to "call_${UUID.randomUUID().toString().take(8)}", "type" to "function", "function" to mapOf("name" to it.name, "arguments" to it.arguments)))
        }
        val finishReason = if (toolCalls != null) "tool_calls" else "stop"
        // Token counts are fixed at 10 and 10 whatever the request or reply, unlike the OpenAI
        // API, which reports the real counts.
        val usage = mapOf("prompt_tokens" to 10, "completion_tokens" to 10, "total_tokens" to 20)
        if (!request.path("stream").asBoolean(false)) {
            val message = mutableMapOf<String, Any?>("role" to "assistant", "content" to (reply as? ReplyRules.Reply.Text)?.text)
            toolCalls?.let { message["tool_calls"] = it }
            return send(exchange, 200, mapOf("id" to id, "object" to "chat.completion", "created" to now(), "model" to model,
                "choices" to listOf(mapOf("index" to 0, "message" to message, "finish_reason" to finishReason)), "usage" to usage))
        }
        fun chunk(delta: Map<String, Any>, finish: String?) = mutableMapOf("id" to id, "object" to "chat.completion.chunk", "created" to now(), "model" to model,
            "choices" to listOf(mapOf("index" to 0, "delta" to delta, "finish_reason" to finish)))
        val events = mutableListOf<Any>()
        // Every text chunk repeats role assistant, and a tool call comes in one chunk with its
        // whole arguments, whereas the OpenAI API sends the role only in the first delta and
        // streams tool arguments in pieces.
        when (reply) {
            is ReplyRules.Reply.Text -> ReplyRules.deltas(reply.text).forEach { events += chunk(mapOf("role" to "assistant", "content" to it), null) }
            is ReplyRules.Reply.ToolCall -> events += chunk(mapOf("role" to "assistant", "tool_calls" to toolCalls!!), null)
        }
        // Usage rides on the finish chunk of every stream, while the OpenAI API streams usage only
        // when stream_options asks for it, and then in a separate last chunk with empty choices.
        events += chunk(mapOf(), finishReason).apply { put("usage", usage) }
        stream(exchange, events.map { null to mapper.writeValueAsString(it) } + (null to "[DONE]"))
    }

    private fun responses(exchange: HttpExchange) {
        val request = mapper.readTree(exchange.requestBody.readAllBytes().also { modelRequests += String(it) })
        val model = request.path("model").asString()
        modelError(model)?.let { return send(exchange, 404, it) }
        val messages = request.path("input").toList().map { item ->
            when (item.path("type").asString("message")) {
                "function_call" -> ReplyRules.Message("assistant", "")
                "function_call_output" -> ReplyRules.Message("tool", item.path("output").asString())
                else -> ReplyRules.Message(item.path("role").asString(), text(item.path("content")))
            }
        }
        val tools = request.path("tools").toList().map { it.path("name").asString() }
        val reply = ReplyRules.reply(messages, tools, request.path("tool_choice").asString("") == "none")
        val responseId = "resp_${UUID.randomUUID()}"
        // Output item ids are fixed as msg_1 and fc_1, where the OpenAI Responses API gives each
        // item its own unique id.
        val outputItem: Map<String, Any> = when (reply) {
            is ReplyRules.Reply.Text -> mapOf("type" to "message", "id" to "msg_1", "role" to "assistant", "status" to "completed",
                "content" to listOf(mapOf("type" to "output_text", "text" to reply.text, "annotations" to emptyList<Any>())))
            is ReplyRules.Reply.ToolCall -> mapOf("type" to "function_call", "id" to "fc_1", "call_id" to "call_${UUID.randomUUID().toString().take(8)}",
                "name" to reply.name, "arguments" to reply.arguments, "status" to "completed")
        }
        val response = mapOf("id" to responseId, "object" to "response", "created_at" to now(), "status" to "completed", "model" to model,
            "output" to listOf(outputItem), "usage" to mapOf("input_tokens" to 10, "output_tokens" to 10, "total_tokens" to 20))
        if (!request.path("stream").asBoolean(false)) return send(exchange, 200, response)
        // This stream sends no response.created or response.in_progress events and, for text, no
        // output_item or content_part events around the deltas, unlike the OpenAI Responses API,
        // which emits them.
        val events = mutableListOf<Map<String, Any>>()
        when (reply) {
            is ReplyRules.Reply.Text -> ReplyRules.deltas(reply.text).forEach {
                events += mapOf("type" to "response.output_text.delta", "item_id" to "msg_1", "output_index" to 0, "content_index" to 0, "delta" to it)
            }
            is ReplyRules.Reply.ToolCall -> {
                events += mapOf("type" to "response.output_item.added", "output_index" to 0, "item" to outputItem + ("arguments" to ""))
                events += mapOf("type" to "response.function_call_arguments.done", "item_id" to "fc_1", "output_index" to 0, "arguments" to reply.arguments)
                events += mapOf("type" to "response.output_item.done", "output_index" to 0, "item" to outputItem)
            }
        }
        events += mapOf("type" to "response.completed", "response" to response)
        stream(exchange, events.map { it["type"] as String to mapper.writeValueAsString(it) })
    }

    /** Text of a message content: a string, or an array of parts with text. */
    private fun text(content: JsonNode): String =
        if (content.isArray) content.joinToString("") { it.path("text").asString("") } else content.asString("")

    private fun now() = System.currentTimeMillis() / 1000

    private fun error(message: String, code: String) = mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error", "code" to code))

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Server-sent events, each with an optional event name. */
    private fun stream(exchange: HttpExchange, events: List<Pair<String?, String>>) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        events.forEach { (name, data) ->
            val event = (if (name != null) "event: $name\n" else "") + "data: $data\n\n"
            exchange.responseBody.write(event.toByteArray())
            exchange.responseBody.flush()
        }
    }
}

/** Starts the stand-in server: `[settings file] [port]`, by default stubs/stand-in.properties and 8091. */
fun main(args: Array<String>) {
    val settings = StandInSettings.load(File(args.getOrElse(0) { "stubs/stand-in.properties" }))
    val server = StandInServer(settings, args.getOrNull(1)?.toInt() ?: 8091).start()
    println("Stand-in server listening on http://localhost:${server.port}")
}
