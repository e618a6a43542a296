/*
 * Converts between slider positions and retention stops, giving a label or seconds for a position
 * and the highest stop not above a stored duration; positions outside the range are clamped
 * instead of failing.
 */
package com.lanlato.polishedrecognition.config

object EvidenceRetention {

    /** Retention stops as (seconds, label) pairs, ordered by duration. */
    val STOPS: List<Pair<Long, String>> = listOf(
        Pair(0L, "No retention"),
        Pair(3600L, "1 hour"),
        Pair(3600L * 6, "6 hours"),
        Pair(3600L * 12, "12 hours"),
        Pair(86400L, "1 day"),
        Pair(86400L * 2, "2 days"),
        Pair(86400L * 4, "4 days"),
        Pair(86400L * 7, "1 week"),
        Pair(86400L * 14, "2 weeks"),
        Pair(86400L * 30, "1 month"),
        Pair(86400L * 90, "3 months"),
        Pair(86400L * 180, "6 months"),
        Pair(86400L * 365, "1 year"),
        Pair(86400L * 730, "2 years"),
        Pair(86400L * 365 * 5, "5 years"),
        Pair(86400L * 365 * 10, "10 years"),
        Pair(86400L * 365 * 25, "25 years"),
        Pair(86400L * 365 * 50, "50 years"),
    )

    val MAX_POSITION: Int = STOPS.size - 1

    fun labelFor(position: Int): String = STOPS[position.coerceIn(0, MAX_POSITION)].second

    fun positionFor(seconds: Long): Int {
        if (seconds <= 0) return 0
        // Starts at 1 so a positive duration under an hour, such as 60, maps to the one-hour stop,
        // not to no retention.
        var best = 1
        for ((i, stop) in STOPS.withIndex()) {
            if (i == 0) continue
            // Breaking early needs STOPS in ascending order; 7200 keeps best at 1 because 21600
            // exceeds it.
            if (stop.first <= seconds) best = i else break
        }
        return best
    }

    fun secondsFor(position: Int): Long = STOPS[position.coerceIn(0, MAX_POSITION)].first
}
