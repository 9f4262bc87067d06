/*
 * Wraps another match comparator and breaks its ties by ascending end offset, so wrapping the
 * start-offset comparator sorts by start, then end.
 */
package de.braretix.ai.util

import de.braretix.ai.util.KeywordSnippetExtractor.Match

class MatchThenEndOffsetComparator(private val comparator: Comparator<Match>) : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.endOffset, b.endOffset)
        }
    }
}
