/*
 * Finds case-insensitive occurrences of query words in a text and cuts readable excerpts around
 * them. extract tokenizes the query, collects every occurrence of each token, and widens each
 * occurrence by contextChars on both sides. It then merges ranges that overlap or touch, moves
 * each merged range's edges outward toward a nearby line break or punctuation mark, and slices and
 * trims the text. The object keeps no mutable state, so calls do not affect one another. Match
 * offsets always point into the original text, while only snippet edges move.
 */
package de.braretix.ai.util

import kotlin.math.max
import kotlin.math.min

object KeywordSnippetExtractor {
    private val WHITESPACE_REGEX = Regex("\\s+")

    /**
     * This is the default for how far, in characters, a snippet edge may move outward while
     * looking for a boundary.
     */
    private const val DEFAULT_MAX_BOUNDARY_ADJUSTMENT = 300

    /**
     * totalMatches counts the deduplicated matches across all snippets, so it can exceed the
     * number of snippets when several matches share one merged range.
     */
    data class ExtractionResult(
        val totalMatches: Int,
        val snippets: List<Snippet>,
    )

    /**
     * Offsets index into the original text, and the end offsets are exclusive. text is the trimmed
     * slice between the snippet offsets, so its length can be smaller than snippetEndOffset minus
     * snippetStartOffset.
     */
    data class Snippet(
        val snippetStartOffset: Int,
        val snippetEndOffset: Int,
        val matchStartOffset: Int,
        val matchEndOffset: Int,
        val matchedTerms: List<String>,
        val text: String,
    )

    data class Match(
        val matchedTerm: String,
        val startOffset: Int,
        val endOffset: Int,
    )

    /**
     * Extract snippets around keyword matches from the given text.
     *
     * Snippet start/end offsets are opportunistically adjusted to the nearest readable boundary
     * such as a line break or common sentence punctuation within a bounded range. Match offsets
     * are never moved.
     *
     * Tokenization rules:
     * - trim the query
     * - lowercase it
     * - split on whitespace
     * - drop tokens with length < 2
     * - deduplicate exact tokens
     *
     * Matching rules:
     * - case-insensitive substring matching
     * - matches are deduplicated by exact start offset, end offset and matched term
     *
     * Snippet merging rules:
     * - matches are expanded by contextChars on both sides
     * - overlapping or touching expanded ranges are merged
     * - snippet boundaries are opportunistically adjusted to the nearest readable boundary within
     *   maxBoundaryAdjustment characters
     */
    fun extract(
        text: String,
        query: String,
        contextChars: Int,
        maxBoundaryAdjustment: Int = DEFAULT_MAX_BOUNDARY_ADJUSTMENT,
    ): ExtractionResult {
        /**
         * Each early return yields zero matches and no snippets, so callers get the same empty
         * shape whatever the cause.
         */
        if (text.isBlank()) {
            return emptyResult()
        }

        val terms = tokenizeQuery(query)
        if (terms.isEmpty()) {
            return emptyResult()
        }

        val matches = findMatches(text, terms)
        if (matches.isEmpty()) {
            return emptyResult()
        }

        val snippets = createMergedSnippets(text, matches, contextChars, maxBoundaryAdjustment)
        return ExtractionResult(
            totalMatches = matches.size,
            snippets = snippets,
        )
    }

    /**
     * The result is ordered by start offset, then by end offset. Occurrences of different terms at
     * the same position are all kept, because the term is part of the deduplication key.
     */
    private fun findMatches(
        text: String,
        terms: List<String>,
    ): List<Match> {
        // A case-insensitive indexOf on the text itself keeps match offsets aligned with the text,
        // which lowercasing the text would not for characters whose lowercase form is longer.
        return terms
            .flatMap { term -> findOccurrences(text, term) }
            .sortedWith(compareBy<Match> { it.startOffset }.thenBy { it.endOffset })
            .distinctBy { match -> "${match.startOffset}:${match.endOffset}:${match.matchedTerm}" }
    }

    private fun findOccurrences(
        text: String,
        term: String,
    ): List<Match> {
        val matches = mutableListOf<Match>()
        var searchIndex = 0

        // The search resumes right after each hit, so occurrences of one term never overlap.
        // Searching "aaa" for "aa" yields only offset 0. Tokens are at least two characters long,
        // so searchIndex always advances.
        while (searchIndex < text.length) {
            val foundAt = text.indexOf(term, startIndex = searchIndex, ignoreCase = true)
            if (foundAt < 0) {
                break
            }

            matches +=
                Match(
                    matchedTerm = term,
                    startOffset = foundAt,
                    endOffset = foundAt + term.length,
                )
            searchIndex = foundAt + term.length
        }

        return matches
    }

    private data class SnippetRange(
        val snippetStart: Int,
        val snippetEnd: Int,
        val matches: List<Match>,
    )

    private fun createMergedSnippets(
        text: String,
        matches: List<Match>,
        contextChars: Int,
        maxBoundaryAdjustment: Int,
    ): List<Snippet> {
        /**
         * Each match gets its own range, clamped to the text. With contextChars 10, a match at
         * 3..6 becomes 0..16.
         */
        val initialRanges =
            matches
                .map { match ->
                    SnippetRange(
                        snippetStart = max(0, match.startOffset - contextChars),
                        snippetEnd = min(text.length, match.endOffset + contextChars),
                        matches = listOf(match),
                    )
                }.sortedBy { it.snippetStart }

        val mergedRanges = mutableListOf<SnippetRange>()
        for (range in initialRanges) {
            val previous = mergedRanges.lastOrNull()
            // Using <= merges touching ranges as well as overlapping ones. With contextChars 10,
            // matches at 5..8 and 20..23 give 0..18 and 10..33, and because 10 <= 18 they become
            // one range 0..33 holding both matches. This works only because initialRanges is
            // sorted by start.
            if (previous != null && range.snippetStart <= previous.snippetEnd) {
                mergedRanges[mergedRanges.lastIndex] =
                    previous.copy(
                        snippetEnd = max(previous.snippetEnd, range.snippetEnd),
                        matches = previous.matches + range.matches,
                    )
            } else {
                mergedRanges += range
            }
        }

        return mergedRanges.map { range ->
            createSnippetFromRange(text, range, maxBoundaryAdjustment)
        }
    }

    private fun createSnippetFromRange(
        text: String,
        range: SnippetRange,
        maxBoundaryAdjustment: Int,
    ): Snippet {
        val finalStart =
            adjustStartToBoundary(
                text = text,
                start = range.snippetStart,
                maxBoundaryAdjustment = maxBoundaryAdjustment,
            )
        val finalEnd =
            adjustEndToBoundary(
                text = text,
                end = range.snippetEnd,
                maxBoundaryAdjustment = maxBoundaryAdjustment,
            )
        // A range always holds at least one match, so minOf and maxOf cannot fail here. The span
        // covers every match in the range, including the text between them.
        val matchStart = range.matches.minOf { it.startOffset }
        val matchEnd = range.matches.maxOf { it.endOffset }
        val matchedTerms = range.matches.map { it.matchedTerm }.distinct()

        // The slice is taken before trimming, so the offsets describe the untrimmed span. A start
        // edge that lands on a boundary character keeps that character, while an end edge excludes
        // it.
        return Snippet(
            snippetStartOffset = finalStart,
            snippetEndOffset = finalEnd,
            matchStartOffset = matchStart,
            matchEndOffset = matchEnd,
            matchedTerms = matchedTerms,
            text = text.substring(finalStart, finalEnd).trim(),
        )
    }

    private fun adjustStartToBoundary(
        text: String,
        start: Int,
        maxBoundaryAdjustment: Int,
    ): Int = adjustToBoundary(
        text = text,
        startIndex = start,
        maxBoundaryAdjustment = maxBoundaryAdjustment,
        direction = -1,
    )

    private fun adjustEndToBoundary(
        text: String,
        end: Int,
        maxBoundaryAdjustment: Int,
    ): Int = adjustToBoundary(
        text = text,
        startIndex = end,
        maxBoundaryAdjustment = maxBoundaryAdjustment,
        direction = 1,
    )

    /**
     * The text's ends count as boundaries, so an edge at 0 or at text.length needs no search.
     */
    private fun isBoundary(
        text: String,
        index: Int,
    ): Boolean {
        if (index <= 0 || index >= text.length) {
            return true
        }
        return when (text[index]) {
            '\n',
            '.',
            '!',
            '?',
            ';',
            ':',
            -> true

            else -> false
        }
    }

    /**
     * Runs of whitespace collapse to single spaces before splitting. For example, "  Foo\tbar a
     * foo" becomes [foo, bar]: "a" is too short and the second "foo" is a duplicate. A blank query
     * yields an empty list.
     */
    private fun tokenizeQuery(query: String): List<String> = query
        .trim()
        .replace(WHITESPACE_REGEX, " ")
        .lowercase()
        .split(" ")
        .asSequence()
        .map { it.trim() }
        .filter { it.length >= 2 }
        .distinct()
        .toList()

    private fun emptyResult(): ExtractionResult = ExtractionResult(
        totalMatches = 0,
        snippets = emptyList(),
    )

    private fun adjustToBoundary(
        text: String,
        startIndex: Int,
        maxBoundaryAdjustment: Int,
        direction: Int,
    ): Int {
        // Edges already at either end of the text are returned unchanged, so the limit computation
        // below always starts from an interior index.
        if (startIndex <= 0 || startIndex >= text.length) {
            return startIndex
        }

        var index = startIndex
        val limit =
            if (direction < 0) {
                max(0, startIndex - maxBoundaryAdjustment)
            } else {
                min(text.length, startIndex + maxBoundaryAdjustment)
            }

        // The scan moves one character at a time toward limit, starting at the edge itself. If
        // that character is already a boundary, the edge does not move. The limit is clamped to
        // the text, so index stays within 0..text.length.
        while (
            if (direction < 0) {
                index > limit
            } else {
                index < limit
            }
        ) {
            if (isBoundary(text, index)) {
                return index
            }
            index += direction
        }

        return index
    }
}
