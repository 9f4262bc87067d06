/*
 * Enumerates seven kinds of identifier, from TENANT through AI_CHAT_MESSAGE.
 */
package de.braretix.ai.model

enum class IdType {
  TENANT,
  WIKI_ARTICLE,
  PROFILE,
  POST,
  DRIVE_DOCUMENT,
  AI_CHAT,
  AI_CHAT_MESSAGE
}
