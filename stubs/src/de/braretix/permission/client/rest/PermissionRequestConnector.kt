// Stand-in for the permission service's client. Instead of asking the permission service, it
// answers from the setting just.permission.grants: "SUBJECT=ROLE" entries in the Role text form,
// separated by ";", for example "PROFILE:1=MANAGE:TENANT,<uuid>".
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.beans.factory.annotation.Value

class PermissionRequestConnector(
    @Value("\${just.permission.grants:}") grants: String,
) {
    private val rolesBySubject: Map<Role, Set<Role>> =
        grants.split(";").filter { it.isNotBlank() }
            .map { it.split("=", limit = 2) }
            .groupBy({ Role.parse(it[0]) }, { Role.parse(it[1]) })
            .mapValues { it.value.toSet() }

    /** A role held by one of the subjects is OK, any other NOT_FOUND. */
    fun hasRoles(rolesToCheck: Set<Role>, subjects: Set<Role>): Map<Role, AuthorizationResult> {
        val held = subjects.flatMap { rolesBySubject[it].orEmpty() }.toSet()
        return rolesToCheck.associateWith { if (it in held) AuthorizationResult.OK else AuthorizationResult.NOT_FOUND }
    }
}
