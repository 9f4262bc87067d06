package de.braretix.ai.config

/**
 * Puts a controller class or method into the named API documentation groups.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiGroup(vararg val value: ApiGroupName)
