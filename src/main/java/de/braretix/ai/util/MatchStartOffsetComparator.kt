/*
 * Orders keyword snippet matches by ascending start offset only, with no tie-break.
 */
package de.braretix.ai.util

import de.braretix.ai.util.KeywordSnippetExtractor.Match

class MatchStartOffsetComparator : Comparator<Match> {
    override fun compare(a: Match, b: Match) = compareValues(a.startOffset, b.startOffset)
}
