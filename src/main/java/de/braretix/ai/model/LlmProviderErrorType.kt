/*
 * Eight categories of LLM provider failure, ending with UNKNOWN.
 */
package de.braretix.ai.model

enum class LlmProviderErrorType {
  BAD_CREDENTIALS,
  MISSING_SCOPES,
  RATE_LIMITED,
  MODEL_NOT_FOUND,
  URL_NOT_RESOLVABLE,
  INVALID_RESPONSE,
  SERVER_ERROR,
  UNKNOWN
}
