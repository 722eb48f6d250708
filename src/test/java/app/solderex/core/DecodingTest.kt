/*
 * Checks decoding of server session replies and of stored refresh credentials. body builds a valid
 * reply, with an overridable expiresIn and extra members appended. Malformed input must raise a
 * SessionException: INVALID_RESPONSE for server replies and KEYCHAIN for stored credentials.
 */
package app.solderex.core

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DecodingTest {
    private val id = "9a3c1c53-7d0e-4a8e-a5a5-2f1f0d6e9b11"

    private fun body(extra: String = "", expiresIn: String = "3600") =
        """{"accessToken":"a","refreshToken":"r","expiresIn":$expiresIn,"user":{"id":"$id"}$extra}"""

    @Test
    fun serverSessionDecodesAndProjects() {
        val session = ServerSession.decode(body(""","guest":true,"guestOutcome":"merged""""))
        assertEquals(SessionProjection(UUID.fromString(id), "a", 3600, true, "merged"), session.projection())
        // With guest false and an outcome of "eaten", the projection carries no guestOutcome.
        assertNull(ServerSession.decode(body(""","guest":false,"guestOutcome":"eaten"""")).projection().guestOutcome)
        // The rejected inputs are a fractional expiresIn, a whole number too large to accept, a
        // non-boolean guest, a numeric guestOutcome, a non-UUID id, a top-level array and
        // truncated JSON.
        for (bad in listOf(body(expiresIn = "1.5"), body(expiresIn = "3000000000"), body(""","guest":"yes""""), body(""","guestOutcome":1"""),
            """{"accessToken":"a","refreshToken":"r","expiresIn":1,"user":{"id":"nope"}}""", "[]", "{"))
            failsWith(SessionError.INVALID_RESPONSE) { ServerSession.decode(bad) }
        // An expiresIn of 0 must fail by the time projection() returns.
        failsWith(SessionError.INVALID_RESPONSE) { ServerSession.decode(body(expiresIn = "0")).projection() }
    }

    @Test
    fun refreshCredentialRoundTripsAndNeverDecodesGarbage() {
        // The token holds a quote and U+2028, so the round trip exercises escaping.
        val credential = RefreshCredential(UUID.fromString(id), "t\"ok\u2028", RefreshCredential.Status.ROTATING, true)
        assertEquals(credential, RefreshCredential.decode(credential.encode()))
        assertNull(RefreshCredential.decode(credential.copy(guest = null).encode()).guest)
        for (bad in listOf("", "{}", """{"userId":"$id","token":"","status":"active"}""", """{"userId":"$id","token":"t","status":"gone"}"""))
            failsWith(SessionError.KEYCHAIN) { RefreshCredential.decode(bad) }
    }
}
