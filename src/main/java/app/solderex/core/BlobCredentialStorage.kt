/*
 * Adapts a BlobStore to credential storage, keeping the credential as the UTF-8 bytes of its
 * encoded text. Each call rethrows a SessionException as is and maps any other exception to
 * SessionError.KEYCHAIN.
 */
package app.solderex.core

/**
 * [CredentialStorage] over a [BlobStore]. Storage failures surface as [SessionError.KEYCHAIN].
 */
internal class BlobCredentialStorage(private val blob: BlobStore) : CredentialStorage {
    override fun read(): RefreshCredential? {
        val bytes =
            try {
                blob.read()
            } catch (error: SessionException) {
                // Caught first so an already-classified error keeps its own code.
                throw error
            } catch (_: Exception) {
                fail(SessionError.KEYCHAIN)
            }
        // A missing blob gives null; decoding sits outside the try.
        return bytes?.toString(Charsets.UTF_8)?.let(RefreshCredential::decode)
    }

    override fun save(value: RefreshCredential) {
        try {
            blob.write(value.encode().toByteArray(Charsets.UTF_8))
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }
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
