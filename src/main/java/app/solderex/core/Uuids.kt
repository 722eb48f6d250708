package app.solderex.core

import java.util.UUID

object Uuids {
    private val CANONICAL = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /** The UUID written in its canonical 36-character form, else null. */
    fun parse(text: String?): UUID? = text?.takeIf(CANONICAL::matches)?.let(UUID::fromString)
}
