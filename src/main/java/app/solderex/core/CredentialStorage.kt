package app.solderex.core

/** Persistence for the [RefreshCredential]. */
interface CredentialStorage {
    /** The stored credential, or null when nothing is stored. */
    fun read(): RefreshCredential?

    /** Saves (writing or replacing) the credential. */
    fun save(value: RefreshCredential)

    /** Removes any stored credential. */
    fun clear()
}
