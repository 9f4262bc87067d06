/*
 * Gives each memory id its own message-window chat memory, created on first request and then
 * reused from a concurrent map.
 */
package de.braretix.ai.business

import dev.langchain4j.memory.ChatMemory
import dev.langchain4j.memory.chat.ChatMemoryProvider
import dev.langchain4j.memory.chat.MessageWindowChatMemory

import java.util.concurrent.ConcurrentHashMap

import org.springframework.stereotype.Service

@Service
class InMemoryChatMemoryProvider(
    private val maxMessages: Int = 12,
) : ChatMemoryProvider {
    private val memories = ConcurrentHashMap<Any, ChatMemory>()

    /**
     * computeIfAbsent makes concurrent first calls for one id share a single memory, which keeps
     * only the latest maxMessages messages (12 by default).
     */
    override fun get(memoryId: Any): ChatMemory =
        memories.computeIfAbsent(memoryId) {
            MessageWindowChatMemory.withMaxMessages(maxMessages)
        }
}
