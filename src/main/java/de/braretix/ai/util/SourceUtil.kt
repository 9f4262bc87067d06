package de.braretix.ai.util

import de.braretix.ai.controller.model.ChatMessageSourceDto

import java.text.Collator
import java.util.Locale

fun Iterable<ChatMessageSourceDto>.deduplicateAndSort(): List<ChatMessageSourceDto> {
    val seenUris = mutableSetOf<String>()
    // Root-locale tertiary collation keeps case and accent differences and ignores the default
    // locale.
    val collator =
        Collator
            .getInstance(Locale.ROOT)
            .apply { strength = Collator.TERTIARY }

    // Sorting before filtering keeps, per URI, the source with the first title, then the lowest
    // refNum.
    return sortedWith(
        compareBy(
            { collator.getCollationKey(it.title) },
            { it.refNum },
        ),
    ).filter {
        // sources with a blank URI are always kept, otherwise only the first one per URI
        it.uri.takeUnless(String::isBlank)?.let(seenUris::add) ?: true
    }
}
