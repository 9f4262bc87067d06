// Stand-in for the permission service's client model: the answer for one role.
package de.braretix.permission.client.model

enum class AuthorizationResult { OK, NOT_FOUND }
