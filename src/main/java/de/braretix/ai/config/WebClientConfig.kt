/*
 * Configures outgoing HTTP clients. Both the WebClient and RestClient builders get the SSL bundle
 * named just. A filter bean copies the just-token header from the current incoming request onto
 * outgoing WebClient calls. The filter finds that request through the ServerWebExchange in the
 * Reactor subscriber context, so the header is forwarded only when the call runs inside a chain
 * that carries the exchange.
 */
package de.braretix.ai.config

import java.util.Optional

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.restclient.RestClientCustomizer
import org.springframework.boot.restclient.autoconfigure.RestClientSsl
import org.springframework.boot.webclient.WebClientCustomizer
import org.springframework.boot.webclient.autoconfigure.WebClientSsl
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.function.client.ClientRequest
import org.springframework.web.reactive.function.client.ExchangeFilterFunction
import org.springframework.web.server.ServerWebExchange

import reactor.core.publisher.Mono

@Configuration
class WebClientConfig {
    companion object {
        private const val JUST_TOKEN = "just-token"
    }

    /**
     * Because of matchIfMissing, an absent property counts as enabled; only a value other than
     * true drops the SSL customizers.
     */
    @Bean
    @ConditionalOnProperty(name = ["just.webclient.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun webClientCustomizer(ssl: WebClientSsl): WebClientCustomizer = WebClientCustomizer { builder ->
        builder.apply(ssl.fromBundle("just"))
    }

    @Bean
    @ConditionalOnProperty(name = ["just.webclient.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun restClientCustomizer(ssl: RestClientSsl): RestClientCustomizer = RestClientCustomizer { builder ->
        builder.apply(ssl.fromBundle("just"))
    }

    @Bean
    fun authHeaderForwardingFilter(): ExchangeFilterFunction {
        return ExchangeFilterFunction { request, next ->
            Mono.deferContextual { ctx ->
                val exchange: Optional<ServerWebExchange> = ctx.getOrEmpty(ServerWebExchange::class.java)
                val builder = ClientRequest.from(request)

                // With no exchange in the context, or no just-token header, the request goes out
                // unchanged; only the header's first value is copied.
                exchange.ifPresent { ex ->
                    ex.request.headers.getFirst(JUST_TOKEN)?.let { token ->
                        builder.header(JUST_TOKEN, token)
                    }
                }

                next.exchange(builder.build())
            }
        }
    }
}
