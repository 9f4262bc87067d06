/*
 * Enumerates the two LLM API types, OpenAI and Mistral.
 */
package de.braretix.ai.model

enum class LlmApiType {
  OPENAI,
  MISTRAL
}
