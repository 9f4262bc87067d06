/*
 * Reads, lists, renames and deletes a user's chats and pages through their messages, all scoped by
 * tenant and owner. Single-chat operations first call findAccessibleChat, which loads the chat by
 * id and rejects it unless both tenant and owner match, so writes run only after that check
 * passes. Listing relies on the repository query filtering by tenant and owner, newest update
 * first.
 */
package de.braretix.ai.business

import de.braretix.ai.exception.NotFoundException
import de.braretix.ai.exception.PermissionDeniedException
import de.braretix.ai.mapping.toChat
import de.braretix.ai.mapping.toChatMessage
import de.braretix.ai.model.Chat
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatMessage
import de.braretix.ai.model.ProfileId
import de.braretix.ai.model.TenantId
import de.braretix.ai.persistence.ChatMessageRepository
import de.braretix.ai.persistence.ChatRepository
import de.braretix.ai.persistence.model.DbChat

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatService(
    private val chatRepository: ChatRepository,
    private val chatMessageRepository: ChatMessageRepository,
) {

    fun getChat(chatId: ChatId, tenantId: TenantId, owner: ProfileId): Chat {
        return findAccessibleChat(chatId, tenantId, owner).toChat()
    }

    fun getChats(tenantId: TenantId, user: ProfileId, pageable: Pageable): Page<Chat> =
        chatRepository
            .findByTenantIdAndOwnerOrderByUpdatedAtDesc(tenantId.id, user.id, pageable)
            .map { it.toChat() }

    fun deleteChat(chatId: ChatId, tenantId: TenantId, owner: ProfileId) {
        findAccessibleChat(chatId, tenantId, owner)
        chatRepository.deleteById(chatId.id)
    }

    fun renameChat(chatId: ChatId, name: String, tenantId: TenantId, owner: ProfileId): Chat {
        findAccessibleChat(chatId, tenantId, owner)
        chatRepository.updateNameById(chatId.id, name)
        // Re-reads the chat after the update so the returned Chat carries the new name; this
        // repeats the access check.
        return getChat(chatId, tenantId, owner)
    }

    @Transactional(readOnly = true)
    fun getMessages(chatId: ChatId, tenantId: TenantId, owner: ProfileId, pageable: Pageable): Page<ChatMessage> {
        findAccessibleChat(chatId, tenantId, owner)
        // Messages come newest first. The read-only transaction spans both the access check and
        // the page mapping.
        return chatMessageRepository
            .findByChatIdOrderByCreatedAtDesc(chatId.id, pageable)
            .map { it.toChatMessage() }
    }

    private fun findAccessibleChat(chatId: ChatId, tenantId: TenantId, owner: ProfileId): DbChat {
        // A missing id raises NotFoundException, while an existing chat of another tenant or owner
        // raises PermissionDeniedException.
        val chat = chatRepository.findById(chatId.id).orElseThrow { NotFoundException("Chat not found") }
        if (chat.tenantId != tenantId.id || chat.owner != owner.id) {
            throw PermissionDeniedException("Chat not accessible")
        }
        return chat
    }
}
