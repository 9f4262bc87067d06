/*
 * Defers a blocking call until subscription and runs it on Reactor's bounded elastic pool.
 */
package de.braretix.ai.util

import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

fun <T : Any> blockingMono(block: () -> T): Mono<T> =
    Mono.fromCallable(block)
        .subscribeOn(Schedulers.boundedElastic())
