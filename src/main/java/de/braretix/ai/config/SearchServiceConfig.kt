/*
 * Enables the internal search service connector through its annotation; the class itself is empty.
 */
package de.braretix.ai.config

import de.braretix.search.shared.config.EnabledSearchServiceInternalConnector

import org.springframework.context.annotation.Configuration

@EnabledSearchServiceInternalConnector
@Configuration
class SearchServiceConfig
