/*
 * Author role of a stored chat message: the user or the assistant.
 */
package de.braretix.ai.persistence.model

enum class DbMessageType {
    USER,
    ASSISTANT,
}
