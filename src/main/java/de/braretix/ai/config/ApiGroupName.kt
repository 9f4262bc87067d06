/*
 * Names API groups, each mapped to a string identifier.
 */
package de.braretix.ai.config

enum class ApiGroupName(val id: String) {
    SETTINGS("settings")
}
