/*
 * Builds LangChain4j chat memory for a chat from messages stored in the database. The one-argument
 * get delegates with no exclusion. The two-argument get requires a ChatId, creates a
 * MessageWindowChatMemory capped by memoryWindowSize, and fills it with the newest stored messages
 * in oldest-first order, optionally leaving out one message id.
 */
package de.braretix.ai.business

import de.braretix.ai.config.ChatAssistantConfig
import de.braretix.ai.mapping.toLangChainChatMessage
import de.braretix.ai.model.ChatId
import de.braretix.ai.persistence.ChatMessageRepository

import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.memory.ChatMemory
import dev.langchain4j.memory.chat.ChatMemoryProvider
import dev.langchain4j.memory.chat.MessageWindowChatMemory

import java.util.UUID

import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

@Service
class DatabaseBackedChatMemoryProvider(
    private val chatMessageRepository: ChatMessageRepository,
    private val chatAssistantConfig: ChatAssistantConfig
) : ChatMemoryProvider {
    override fun get(memoryId: Any): ChatMemory = get(memoryId, null)

    fun get(memoryId: Any, excludeMessageId: UUID?): ChatMemory {
        // Any other memoryId type fails here with IllegalArgumentException before memory is built.
        val chatId = memoryId as? ChatId ?: throw IllegalArgumentException(
            "DatabaseBackedChatMemoryProvider expects memoryId of type ChatId," +
                    " got ${memoryId::class.qualifiedName}"
        )
        val memory = MessageWindowChatMemory.builder()
            .id(chatId)
            .maxMessages(chatAssistantConfig.memoryWindowSize)
            .alwaysKeepSystemMessageFirst(true)
            .build()
        val history = loadHistoryFromDB(chatId, excludeMessageId)
        // With no stored history, the memory is returned empty.
        if (history.isNotEmpty()) {
            memory.set(history)
        }
        return memory
    }

    /**
     * History size comes from chatHistoryWindowSize, separate from memoryWindowSize, so the memory
     * window may trim further.
     */
    private fun loadHistoryFromDB(chatId: ChatId, excludeMessageId: UUID?): List<ChatMessage> {
        val historyWindowSize = chatAssistantConfig.chatHistoryWindowSize
        val pageable = PageRequest.of(
            0,
            // we need to request one more because we will filter the excluded message later
            if (excludeMessageId != null) historyWindowSize + 1 else historyWindowSize,
        )
        // Rows arrive newest first and are flipped to chronological order after filtering. With a
        // window of 10 and an exclusion, 11 rows are fetched. If the excluded row is among them,
        // 10 remain; otherwise take drops the oldest of the 11.
        return chatMessageRepository.findByChatIdOrderByCreatedAtDesc(chatId.id, pageable)
            .content
            .filterNot { it.id == excludeMessageId }
            .take(historyWindowSize)
            .reversed()
            .map { it.toLangChainChatMessage() }
    }
}
