package de.braretix.ai.business

import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration

/** The generative AI service's base URL prefix (scheme included, so `http://` does not match). */
private const val JUST_AI_URL = "https://ai.provider.example/"

/**
 * The timeout for a single chat model call.
 */
val CHAT_MODEL_TIMEOUT: java.time.Duration = 3.minutes.toJavaDuration()

/** Whether this url is the generative AI service (case-insensitive prefix match). */
fun String.isJustAiUrl(): Boolean =
    lowercase().startsWith(JUST_AI_URL.lowercase())

/**
 * Extra request parameters that switch thinking off via `chat_template_kwargs`.
 */
fun disableJustAiThinking(): Map<String, Any> =
    mapOf("chat_template_kwargs" to mapOf("enable_thinking" to false))
