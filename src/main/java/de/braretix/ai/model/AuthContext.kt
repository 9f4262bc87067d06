/*
 * Carries the calling user and tenant, and answers app-availability and role checks. The tenant's
 * core app ids are fetched lazily and cached, so every availability check and the JustApp list
 * share one lookup. checkManageTenant instead calls the authorization service directly, without
 * Mono.
 */
package de.braretix.ai.model

import de.braretix.ai.authorization.AuthorizationService
import de.braretix.ai.config.ToroConnector
import de.braretix.ai.exception.PermissionDeniedException
import de.braretix.permission.client.model.Role
import de.braretix.search.shared.model.JustApp
import reactor.core.publisher.Mono

class AuthContext(
    val user: ProfileId,
    val tenantId: TenantId,
    private val toroConnector: ToroConnector,
    private val authorizationService: AuthorizationService
) {
    /**
     * lazy plus cache() makes one connector call per context and replays its outcome to later
     * subscribers.
     */
    val availableCoreAppIds: Mono<List<String>> by lazy {
        toroConnector.getAvailableCoreAppIds(tenantId).cache()
    }

    fun isCoreAppAvailable(appId: String): Mono<Boolean> = availableCoreAppIds.map { it.contains(appId) }

    fun isAiAppAvailable(): Mono<Boolean> = isCoreAppAvailable("ai")

    /**
     * Completes empty when the "ai" app is listed; otherwise it errors with
     * PermissionDeniedException.
     */
    fun checkAiAppAvailable(): Mono<Void> = isAiAppAvailable().flatMap { available ->
        if (available) {
            Mono.empty()
        } else {
            Mono.error(PermissionDeniedException("AI app is not available"))
        }
    }

    /**
     * Ids with no JustApp constant, even after uppercasing, are dropped instead of failing the
     * list.
     */
    val availableJustApps: Mono<List<JustApp>> get() = availableCoreAppIds.map { appIds ->
        appIds.mapNotNull { appId ->
            runCatching { JustApp.valueOf(appId.uppercase()) }.getOrNull()
        }
    }

    fun checkManageTenant() {
        authorizationService.checkHasRole(Role.manage(tenantId.toString()), user)
    }
}
