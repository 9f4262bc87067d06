/*
 * Turns on scheduled task execution in every run where the openapi profile is not active.
 */
package de.braretix.ai.config

import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableScheduling

@Profile("!openapi")
@Configuration
@EnableScheduling
class SchedulerConfiguration
