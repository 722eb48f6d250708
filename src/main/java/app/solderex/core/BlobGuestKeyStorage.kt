package app.solderex.core

/**
 * [GuestKeyStorage] over a [BlobStore]. [create] generates a fresh key and writes it, replacing
 * any stored one. Storage failures surface as [SessionError.KEYCHAIN].
 */
internal class BlobGuestKeyStorage(private val blob: BlobStore) : GuestKeyStorage {
    override fun read(): String? =
        try {
            // The stored text is returned as-is, without applying GuestKey.valid.
            blob.read()?.toString(Charsets.UTF_8)
        } catch (error: SessionException) {
            // Session errors that are already classified pass through unchanged. Anything else
            // becomes KEYCHAIN.
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }

    override fun create(): String {
        // The key is generated before the write, so a failed write throws and never returns a key
        // that was not saved.
        val key = GuestKey.random()
        try {
            blob.write(key.toByteArray(Charsets.UTF_8))
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }
        return key
    }

    override fun clear() {
        try {
            blob.delete()
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }
    }
}
