package app.solderex.core

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.math.abs

/**
 * One calendar draft. Times are epoch milliseconds. Constructing through [parse] enforces the
 * field bounds.
 */
internal data class CalendarDraft(
    val title: String,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val notes: String?,
    val location: String?,
) {
    companion object {
        /** The draft keys this device accepts. */
        val allowedKeys: Set<String> = setOf("title", "startsAt", "endsAt", "notes", "location")

        /** The keys every draft must carry. */
        val requiredKeys: Set<String> = setOf("title", "startsAt", "endsAt")

        /** Longest end-minus-start span the device accepts. */
        const val MAX_SPAN_MS: Long = 86_400_000L

        /** Furthest a start time may sit from now, so an implausible date is rejected. */
        const val MAX_AHEAD_MS: Long = 366L * 86_400_000L

        /**
         * Validates one draft, returning null for any malformed or implausible input. The title
         * must be single-lined; title, notes, and location are width-bounded.
         *
         * [startsAt] and [endsAt] parse as datetimes carrying an explicit offset and are compared
         * as instants.
         *
         * @param nowMillis The reference instant for the plausibility window.
         */
        fun parse(
            title: String?,
            startsAt: String?,
            endsAt: String?,
            notes: String?,
            location: String?,
            nowMillis: Long = System.currentTimeMillis(),
        ): CalendarDraft? {
            val cleanTitle = title.orEmpty().trim()
            // Trimming comes first, so surrounding whitespace does not count toward the 200 limit
            // and a whitespace-only title is rejected as empty.
            if (cleanTitle.isEmpty() || cleanTitle.length > 200 || cleanTitle.contains('\n')) return null

            val start = instantMillis(startsAt) ?: return null
            val end = instantMillis(endsAt) ?: return null
            // End must be strictly after start. A span of exactly MAX_SPAN_MS, 24 hours, is still
            // accepted.
            if (end <= start || end - start > MAX_SPAN_MS) return null
            // The window applies in both directions: a start more than 366 days before or after
            // nowMillis is rejected.
            if (abs(start - nowMillis) > MAX_AHEAD_MS) return null

            val cleanNotes = notes?.trim()
            val cleanLocation = location?.trim()
            // Limits apply after trimming. A whitespace-only value trims to empty and becomes null
            // below.
            if (cleanNotes != null && cleanNotes.length > 2000) return null
            if (cleanLocation != null && cleanLocation.length > 200) return null
            // Empty optional strings collapse to null.
            return CalendarDraft(
                title = cleanTitle,
                startsAtMillis = start,
                endsAtMillis = end,
                notes = cleanNotes?.ifEmpty { null },
                location = cleanLocation?.ifEmpty { null },
            )
        }

        /** Datetime-with-offset → epoch millis, or null when it does not parse. */
        private fun instantMillis(value: String?): Long? {
            if (value.isNullOrEmpty()) return null
            return try {
                // A string without an offset throws and yields null. Differing offsets compare
                // correctly because both times become instants.
                OffsetDateTime.parse(value).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
