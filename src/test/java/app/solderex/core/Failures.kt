package app.solderex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail

/** Runs [block] and checks that it fails with the session [error]. */
fun failsWith(error: SessionError, block: suspend () -> Unit) = runBlocking {
    try {
        block()
        fail("expected $error")
    } catch (e: SessionException) {
        assertEquals(error, e.error)
    }
}
