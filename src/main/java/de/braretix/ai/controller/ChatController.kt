/*
 * Serves the chat REST API under /api/chats. The handlers page through chats and their messages,
 * read, rename and delete single chats, and stream assistant replies. Every handler passes the
 * caller's tenantId and user from AuthContext to the service layer. Handlers that read or change a
 * chat run their ChatService call inside blockingMono and map the entities to DTOs. The two POST
 * handlers return chatAssistantService.chat as a Flux, turning each ChatStreamEvent into a
 * server-sent event. Requested page sizes are capped at MAX_PAGE_SIZE before they reach the
 * service.
 */
package de.braretix.ai.controller

import de.braretix.ai.business.ChatAssistantService
import de.braretix.ai.business.ChatService
import de.braretix.ai.controller.model.ChatDto
import de.braretix.ai.controller.model.ChatMessageDto
import de.braretix.ai.controller.model.ChatRequestDto
import de.braretix.ai.controller.model.PageDto
import de.braretix.ai.controller.model.RenameChatRequestDto
import de.braretix.ai.mapping.toDto
import de.braretix.ai.model.AuthContext
import de.braretix.ai.model.ChatId
import de.braretix.ai.model.ChatStreamEvent
import de.braretix.ai.util.blockingMono

import jakarta.validation.Valid
import jakarta.validation.constraints.Min

import java.util.UUID

import org.springframework.data.domain.PageRequest
import org.springframework.http.MediaType
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/api/chats")
class ChatController(private val chatAssistantService: ChatAssistantService, private val chatService: ChatService) {

    /**
     * The path UUID is wrapped in ChatId here, so the service layer only sees the typed id
     * together with the caller's tenant and user.
     */
    @GetMapping("/{chatId}")
    fun getChat(
        @PathVariable chatId: UUID,
        authContext: AuthContext,
    ): Mono<ChatDto> =
        blockingMono {
            chatService.getChat(ChatId(chatId), authContext.tenantId, authContext.user).toDto()
        }

    @GetMapping
    fun getChats(
        @RequestParam(defaultValue = "0") @Min(0) page: Int,
        @RequestParam(defaultValue = "50") @Min(1) size: Int,
        authContext: AuthContext,
    ): Mono<PageDto<ChatDto>> {
        // The client's size is capped before PageRequest.of is called; for example, size=500
        // becomes PageRequest.of(page, 100). PageRequest.of itself throws IllegalArgumentException
        // for a negative page or a size below one.
        val pageable = PageRequest.of(page, size.coerceAtMost(MAX_PAGE_SIZE))
        return blockingMono {
            val chatPage = chatService.getChats(authContext.tenantId, authContext.user, pageable)
            // The paging fields are copied from the returned Page, so the response reports the
            // capped size, not the requested one; asking for 500 reports size 100.
            PageDto(
                content = chatPage.content.map { it.toDto() },
                page = chatPage.number,
                size = chatPage.size,
                totalElements = chatPage.totalElements,
                totalPages = chatPage.totalPages,
            )
        }
    }

    @DeleteMapping("/{chatId}")
    fun deleteChat(
        @PathVariable chatId: UUID,
        authContext: AuthContext,
    ): Mono<Void> = blockingMono {
        chatService.deleteChat(ChatId(chatId), authContext.tenantId, authContext.user)
    }.then()

    @GetMapping("/{chatId}/messages")
    fun getMessages(
        @PathVariable chatId: UUID,
        @RequestParam(defaultValue = "0") @Min(0) page: Int,
        @RequestParam(defaultValue = "20") @Min(1) size: Int,
        authContext: AuthContext,
    ): Mono<PageDto<ChatMessageDto>> {
        // The default size here is 20, not the 50 used for chats, but the same 100 cap applies.
        val pageable = PageRequest.of(page, size.coerceAtMost(MAX_PAGE_SIZE))
        return blockingMono {
            val messagePage = chatService.getMessages(
                ChatId(chatId),
                authContext.tenantId,
                authContext.user,
                pageable,
            )
            PageDto(
                content = messagePage.content.map { it.toDto() },
                page = messagePage.number,
                size = messagePage.size,
                totalElements = messagePage.totalElements,
                totalPages = messagePage.totalPages,
            )
        }
    }

    /**
     * Passes null as the chat id, where message passes the id from the path; otherwise both
     * streaming handlers are the same.
     */
    @PostMapping(produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun initialMessage(@Valid @RequestBody req: ChatRequestDto, authContext: AuthContext): Flux<ServerSentEvent<ChatStreamEvent>> {
        return chatAssistantService.chat(null, req.message, authContext).map { event ->
            event.toSseEvent()
        }
    }

    /**
     * Takes the path variable directly as ChatId, while the other handlers take a UUID and wrap it
     * themselves.
     */
    @PostMapping("/{chatId}/messages", produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun message(@PathVariable chatId: ChatId, @Valid @RequestBody req: ChatRequestDto, authContext: AuthContext): Flux<ServerSentEvent<ChatStreamEvent>> {
        return chatAssistantService.chat(chatId, req.message, authContext).map { event ->
            event.toSseEvent()
        }
    }

    /**
     * No return type is declared, so the Mono's element type is inferred from the toDto result of
     * the renamed chat.
     */
    @PatchMapping("/{chatId}")
    fun renameChat(
        @PathVariable chatId: UUID,
        @RequestBody @Valid req: RenameChatRequestDto,
        authContext: AuthContext,
    ) = blockingMono {
        chatService.renameChat(ChatId(chatId), req.name, authContext.tenantId, authContext.user).toDto()
    }


    /**
     * The SSE event field is the type's name in lower case, so a type named DONE is sent as
     * "event: done", while the event object itself becomes the data.
     */
    private fun ChatStreamEvent.toSseEvent(): ServerSentEvent<ChatStreamEvent> =
        ServerSentEvent.builder<ChatStreamEvent>(this).event(type.name.lowercase()).build()

    companion object {
        // Upper bound for both paging endpoints; larger requested sizes are cut down to this
        // value.
        private const val MAX_PAGE_SIZE = 100
    }
}
