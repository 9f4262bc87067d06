/*
 * Holds chat assistant tuning values that Spring binds from properties under the
 * just.ai.chat-assistant.config prefix; each field keeps its default when its property is not set.
 */
package de.braretix.ai.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "just.ai.chat-assistant.config")
class ChatAssistantConfig {
    var systemPromptOverride: String = ""
    var maxToolInvocations: Int = 10
    var chatHistoryWindowSize: Int = 20
    var memoryWindowSize: Int = 100
    var evidenceProviderMaxItems: Int = 10
    var evidenceMemoryMaxItems: Int = 10
    var evidenceMemoryMessageRetentionWindow: Int = 40
}
