/*
 * Two-way choice of LLM API mode: chat completions or responses.
 */
package de.braretix.ai.model

enum class LlmApiMode {
  CHAT_COMPLETIONS,
  RESPONSES
}
