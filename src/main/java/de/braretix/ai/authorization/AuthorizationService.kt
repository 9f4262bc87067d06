/*
 * Checks a profile's roles through the permission connector, querying with the profile's own role
 * as the subject. hasRoles returns one result per requested role, and checkHasRole builds on it to
 * throw PermissionDeniedException unless that result is OK.
 */
package de.braretix.ai.authorization

import de.braretix.ai.exception.PermissionDeniedException
import de.braretix.ai.model.ProfileId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class AuthorizationService(
    private val permissionRequestConnector: PermissionRequestConnector,
) {
    fun hasRoles(
        rolesToCheck: Set<Role>,
        profileId: ProfileId,
    ): Map<Role, AuthorizationResult> {
        // An empty role set returns an empty map without calling the connector.
        if (rolesToCheck.isEmpty()) return emptyMap()
        val authResults =
            permissionRequestConnector.hasRoles(
                rolesToCheck,
                setOf(Role.profileRole(profileId.id)),
            )
        // Roles missing from the connector's answer map to NOT_FOUND, so every requested role has
        // an entry.
        return rolesToCheck.associateWith { authResults[it] ?: AuthorizationResult.NOT_FOUND }
    }

    fun checkHasRole(
        roleToCheck: Role,
        profileId: ProfileId,
    ) {
        val authResult =
            checkNotNull(hasRoles(setOf(roleToCheck), profileId)[roleToCheck]) {
                "hasRoles() did not return a result for role $roleToCheck and profile $profileId"
            }
        // Any result other than OK, including NOT_FOUND, is treated as denied.
        if (authResult != AuthorizationResult.OK) {
            LOG.debug("Profile {} does not have role {}: {}", profileId, roleToCheck, authResult)
            throw PermissionDeniedException("Profile $profileId does not have role $roleToCheck")
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AuthorizationService::class.java)
    }
}
