// Stand-in for the search service's client configuration: registers the stand-in connector.
package de.braretix.search.shared.config

import de.braretix.search.shared.SearchServiceInternalConnector
import org.springframework.context.annotation.Import

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SearchServiceInternalConnector::class)
annotation class EnabledSearchServiceInternalConnector
