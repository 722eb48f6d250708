package app.solderex.core

/** Storage for a small opaque secret. */
internal interface BlobStore {
    /** The stored secret, or null when none has been written. */
    fun read(): ByteArray?

    /** Writes [value], replacing any prior secret. */
    fun write(value: ByteArray)

    /** Removes the secret. */
    fun delete()
}
