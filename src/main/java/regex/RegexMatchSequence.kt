/*
 * Splits an input lazily into the ranges between matches, where nextMatch gives each match as an
 * index and length pair, or null when no more are found. The iterator computes one range ahead and
 * keeps it in nextState: -1 not yet computed, 1 a range ready, 0 finished. For "a,b" with a comma
 * match at index 1, length 1, it yields 0..0, then 2..2, then stops. With a positive limit, at
 * most limit ranges come out, and the last one holds the rest of the input.
 */
package regex

private class RegexMatchSequence(private  val input: CharSequence,
                                 private val startIndex: Int,
                                 private val limit: Int,
                                 private val nextMatch: (input: CharSequence, startIndex: Int) -> Pair<Int, Int>?)
    : Sequence<IntRange> {

    override fun iterator(): Iterator<IntRange>
            = object : Iterator<IntRange> {
        private var nextState: Int = -1
        private var nextItem: IntRange? = null
        // A start index outside the input is clamped, so -5 starts at 0.
        private var nextSearchIndex: Int = startIndex.coerceIn(0, input.length)
        private var searchStartIndex: Int = nextSearchIndex
        private var counter: Int = 0

        private fun calcNext() {
            if (nextSearchIndex < 0) {
                nextState = 0
                nextItem = null
            } else {
                // The counter rises before each range, so limit 2 gives one split range and then
                // the remainder.
                if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                    // Limit reached or past the end: the rest of the input is the last range
                    nextItem = searchStartIndex..input.lastIndex
                    nextSearchIndex = -1
                    nextState = 1
                } else {
                    val found = nextMatch(input, nextSearchIndex)
                    if (found == null) {
                        nextItem = searchStartIndex..input.lastIndex
                        nextState = 1
                        nextSearchIndex = -1
                    } else {
                        val (index, length) = found

                        nextItem = searchStartIndex until index
                        nextState = 1
                        searchStartIndex = index + length
                        // A zero-length match moves the search on by one, or the same empty match
                        // would repeat forever.
                        nextSearchIndex = searchStartIndex + if (length == 0) 1 else 0
                    }
                }
            }
        }

        override fun next(): IntRange {
            if (nextState == -1)
                calcNext()

            if (nextState == 0)
                throw NoSuchElementException()
            // nextItem is cleared on return, so each range is given out only once.
            val result = nextItem as IntRange
            nextItem = null
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }
    }
}
