/*
 * Tells whether a chat message came from the user or from the assistant.
 */
package de.braretix.ai.model

enum class ChatMessageType {
    USER,
    ASSISTANT,
}
