package app.solderex.core

/** Persistence for the guest participant key. */
interface GuestKeyStorage {
    /** The stored key, or null when none exists. */
    fun read(): String?

    /** Creates and persists a fresh key, returning it. */
    fun create(): String

    /** Removes the stored key. */
    fun clear()
}
