// Stand-in for the permission service's client model: a role is a name within a scope.
package de.braretix.permission.client.model

data class Role(val name: String, val scope: String) {
    override fun toString(): String = "$name:$scope"

    companion object {
        fun manage(scope: String) = Role("MANAGE", scope)

        fun profileRole(profileId: Long) = Role("PROFILE", profileId.toString())

        /** Reads the toString form, `NAME:scope`. */
        fun parse(text: String): Role = text.trim().split(":", limit = 2).let { Role(it[0], it[1]) }
    }
}
