/*
 * Manages a tenant's LLM provider settings under /api/llm-settings. Every handler first calls
 * authContext.checkManageTenant() and then works on the caller's own tenantId. Settings are read,
 * saved, updated and removed through LlmSettingsService. Model lists come from LlmProviderClient,
 * using either the saved settings (URL resolved through LlmProviderCatalog) or a URL and key sent
 * in the request. The catalog is also passed to toDto when settings are mapped for the response.
 */
package de.braretix.ai.controller

import de.braretix.ai.business.LlmProviderCatalog
import de.braretix.ai.business.LlmProviderClient
import de.braretix.ai.business.LlmSettingsService
import de.braretix.ai.config.ApiGroup
import de.braretix.ai.config.ApiGroupName
import de.braretix.ai.controller.model.LlmModelUpdateRequestDto
import de.braretix.ai.controller.model.LlmModelsRequestDto
import de.braretix.ai.controller.model.LlmSettingsRequestDto
import de.braretix.ai.mapping.toDto
import de.braretix.ai.mapping.toLlmSettings
import de.braretix.ai.model.AuthContext
import de.braretix.ai.util.blockingMono

import jakarta.validation.Valid

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Mono

@RestController
@RequestMapping("/api/llm-settings")
@ApiGroup(ApiGroupName.SETTINGS)
class LlmSettingsController(
    private val llmSettingsService: LlmSettingsService,
    private val llmProviderClient: LlmProviderClient,
    private val llmProviderCatalog: LlmProviderCatalog,
) {

    @GetMapping
    fun getLlmSettings(authContext: AuthContext) = blockingMono {
        // The permission check runs inside blockingMono before the read, so a caller who may not
        // manage the tenant never reaches the service.
        authContext.checkManageTenant()
        llmSettingsService.getRequiredLlmSettings(authContext.tenantId).toDto(llmProviderCatalog)
    }

    @GetMapping("/providers")
    fun listProviders(authContext: AuthContext) = blockingMono {
        authContext.checkManageTenant()
        llmProviderCatalog.listProviders().map { it.toDto() }
    }

    @PutMapping
    fun saveLlmSettings(
        @Valid @RequestBody request: LlmSettingsRequestDto,
        authContext: AuthContext,
    ) = blockingMono {
        authContext.checkManageTenant()
        // The request is converted with toLlmSettings and saved. The result is mapped with an
        // extra false argument to toDto, which getLlmSettings and updateModel leave out.
        llmSettingsService.saveLlmSettings(
            tenantId = authContext.tenantId,
            llmSettings = request.toLlmSettings(),
        ).toDto(llmProviderCatalog, false)
    }

    @PatchMapping("/model")
    fun updateModel(
        @Valid @RequestBody request: LlmModelUpdateRequestDto,
        authContext: AuthContext,
    ) = blockingMono {
        authContext.checkManageTenant()
        // Passes both model and useRecommendedModel unchanged; which of them wins is decided by
        // the service.
        llmSettingsService.updateModel(
            tenantId = authContext.tenantId,
            model = request.model,
            useRecommendedModel = request.useRecommendedModel,
        ).toDto(llmProviderCatalog)
    }

    /** List models using the already saved tenant settings. */
    @GetMapping("/models")
    fun listModelsForSavedSettings(authContext: AuthContext): Mono<List<String>> = blockingMono {
        authContext.checkManageTenant()
        val settings = llmSettingsService.getRequiredLlmSettings(authContext.tenantId)
        // The URL is derived from the saved settings by the catalog's resolveUrl, and the saved
        // apiKey is sent along with it.
        llmProviderClient.listModels(llmProviderCatalog.resolveUrl(settings), settings.apiKey)
    }

    /** List models using the provided (not yet saved) settings. */
    @PostMapping("/models")
    fun listModels(
        @Valid @RequestBody request: LlmModelsRequestDto,
        authContext: AuthContext,
    ): Mono<List<String>> = blockingMono {
        authContext.checkManageTenant()
        // Uses the URL and API key from the request exactly as sent, without resolveUrl, so
        // settings can be tried before they are saved.
        llmProviderClient.listModels(request.url, request.apiKey)
    }

    @DeleteMapping
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun deleteLlmSettings(authContext: AuthContext): Mono<Void> = blockingMono {
        authContext.checkManageTenant()
        llmSettingsService.removeLlmSettings(authContext.tenantId)
    }.then()

}
