package app.solderex.core

/** Rethrows a SessionException as is and turns any other exception into SessionError.KEYCHAIN. */
private inline fun <T> keychain(block: () -> T): T =
    try {
        block()
    } catch (e: SessionException) {
        // Caught before Exception so a SessionException is not remapped to KEYCHAIN.
        throw e
    } catch (e: Exception) {
        fail(SessionError.KEYCHAIN)
    }
