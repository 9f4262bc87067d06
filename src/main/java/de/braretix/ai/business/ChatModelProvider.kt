/*
 * Looks up the LLM settings stored for a tenant and hands them to ChatModelFactory to build a
 * blocking, streaming or agentic streaming model. When LlmSettingsService returns no settings for
 * the tenant, each getter returns null without building anything. Otherwise every call builds a
 * new model instance.
 */
package de.braretix.ai.business

import de.braretix.ai.model.LlmSettings
import de.braretix.ai.model.TenantId

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class ChatModelProvider(
    private val llmSettingsService: LlmSettingsService,
    private val chatModelFactory: ChatModelFactory,
    @Value("\${just.ai.requestLogging:false}")
    val requestLogging: Boolean,
) {
    fun getChatModel(tenantId: TenantId): ChatModel? =
        getLlmSettings(tenantId)?.let { chatModelFactory.buildChatModel(it) }

    fun getStreamingChatModel(tenantId: TenantId): StreamingChatModel? =
        getLlmSettings(tenantId)?.let { chatModelFactory.buildStreamingChatModel(it) }

    fun getAgenticStreamingChatModel(tenantId: TenantId): StreamingChatModel? =
        getLlmSettings(tenantId)?.let { chatModelFactory.buildAgenticStreamingChatModel(it) }

    private fun getLlmSettings(tenantId: TenantId): LlmSettings? = llmSettingsService.getLlmSettings(tenantId)
}
