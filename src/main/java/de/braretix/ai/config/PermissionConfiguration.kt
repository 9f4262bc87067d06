/*
 * Registers the permission request connector through its annotation; the class itself is empty.
 */
package de.braretix.ai.config

import de.braretix.permission.client.rest.EnablePermissionRequestConnector

import org.springframework.context.annotation.Configuration

@EnablePermissionRequestConnector
@Configuration
class PermissionConfiguration
