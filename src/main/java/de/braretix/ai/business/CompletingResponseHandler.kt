package de.braretix.ai.business

import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import java.util.concurrent.CompletableFuture

/** Completes or exceptionally completes a future from the final streaming chat response callback. */
internal class CompletingResponseHandler(
    private val response: CompletableFuture<ChatResponse>,
) : StreamingChatResponseHandler {
    /**
     * Only the first completion of the future takes effect. A later response or error callback is
     * ignored.
     */
    override fun onCompleteResponse(completeResponse: ChatResponse) {
        response.complete(completeResponse)
    }

    override fun onError(error: Throwable) {
        response.completeExceptionally(error)
    }
}
