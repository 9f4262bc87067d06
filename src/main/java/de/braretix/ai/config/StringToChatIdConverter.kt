/*
 * Lets Spring turn a UUID string into a ChatId; text that is not a valid UUID makes
 * UUID.fromString throw.
 */
package de.braretix.ai.config

import de.braretix.ai.model.ChatId

import java.util.UUID

import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

@Component
class StringToChatIdConverter : Converter<String, ChatId> {
    override fun convert(source: String): ChatId = ChatId(UUID.fromString(source))
}
