// Stand-in for the permission service's client configuration: registers the stand-in connector.
package de.braretix.permission.client.rest

import org.springframework.context.annotation.Import

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(PermissionRequestConnector::class)
annotation class EnablePermissionRequestConnector
