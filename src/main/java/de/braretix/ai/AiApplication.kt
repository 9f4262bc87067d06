/*
 * Starts the Spring Boot application with JPA auditing enabled.
 */
package de.braretix.ai

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration
import org.springframework.data.jpa.repository.config.EnableJpaAuditing

/**
 * The default user-details auto-configuration is excluded, so Boot creates no generated in-memory
 * user.
 */
@SpringBootApplication(exclude = [UserDetailsServiceAutoConfiguration::class])
@EnableJpaAuditing
class AiApplication

fun main(args: Array<String>) {
    runApplication<AiApplication>(*args)
}
