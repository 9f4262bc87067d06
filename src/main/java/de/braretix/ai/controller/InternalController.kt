/*
 * Exposes internal LLM endpoints under /internal, left out of the generated OpenAPI docs by
 * @Hidden. The tenant is given as a query parameter, not read from an AuthContext. One handler
 * streams generated text from LlmService as server-sent events, and the other reports whether an
 * LLM is available for the tenant.
 */
package de.braretix.ai.controller

import de.braretix.ai.business.LlmService
import de.braretix.ai.controller.model.GenerateStreamRequest
import de.braretix.ai.model.TenantId

import io.swagger.v3.oas.annotations.Hidden

import org.springframework.http.MediaType
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/internal")
@Hidden
class InternalController(
    private val llmService: LlmService,
) {

    @PostMapping("/llm/generate/stream", produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun generateStream(
        @RequestParam tenantId: TenantId,
        @RequestBody request: GenerateStreamRequest,
    ): Flux<ServerSentEvent<*>> {
        // validate() returns an error text or null. A non-null text is thrown as
        // IllegalArgumentException before llmService is called, so no stream is started for an
        // invalid request.
        val errorMessage = request.validate()
        if (errorMessage != null) {
            throw IllegalArgumentException(errorMessage)
        }
        // Each event from the service is converted to its own ServerSentEvent, keeping the
        // service's order.
        return llmService.generateStream(
            tenantId,
            request.systemPrompt,
            request.prompt,
        ).map { event -> event.toServerSentEvent() }
    }

    @GetMapping("/llm/available")
    fun checkAvailability(@RequestParam tenantId: TenantId): Mono<Boolean> {
        // fromCallable waits until subscription to call isLlmAvailable, runs it once per
        // subscription and turns a thrown exception into an error signal.
        return Mono.fromCallable {
            llmService.isLlmAvailable(tenantId)
        }
    }

}
