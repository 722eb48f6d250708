/*
 * Checks KeystoreBlobStore against the in-memory AndroidKeyStore provider that the constructor
 * installs. A blob written under one alias reads back only under that alias, and a foreign, short
 * or keyless file is refused or dropped. Each test instance gets its own temp directory, and the
 * blob file sits in a subfolder that does not exist before the first write.
 */
package app.solderex.mobile

import app.solderex.host.AndroidKeyStoreProvider
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreBlobStoreTest {
    private val file = File(Files.createTempDirectory("blob").toFile(), "s/refresh.bin")

    init {
        AndroidKeyStoreProvider.install()
    }

    private fun fails(block: () -> Unit) {
        try {
            block()
            fail("read an unreadable blob")
        } catch (_: Exception) {
        }
    }

    @Test
    fun roundTripsAndRefusesAnotherAliasOrACorruptBlob() {
        KeystoreBlobStore(file, "test.a").write(byteArrayOf(7, 8))
        assertArrayEquals(byteArrayOf(7, 8), KeystoreBlobStore(file, "test.a").read())
        KeystoreBlobStore(file, "test.b").write(byteArrayOf(1))
        // The alias b ciphertext is copied aside and alias a overwrites the file. The b blob is
        // then put back, so alias a must fail to read it.
        file.copyTo(File(file.parent, "b"), true)
        KeystoreBlobStore(file, "test.a").write(byteArrayOf(7, 8))
        File(file.parent, "b").copyTo(file, true)
        fails { KeystoreBlobStore(file, "test.a").read() }
        file.writeBytes(byteArrayOf(1, 2, 3))
        try {
            KeystoreBlobStore(file, "test.a").read()
            fail("short blob read")
        } catch (_: IOException) {
        }
    }

    @Test
    fun aLostKeyDropsTheBlob() {
        KeystoreBlobStore(file, "test.lost").write(byteArrayOf(5))
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("test.lost")
        assertNull(KeystoreBlobStore(file, "test.lost").read())
        assertFalse(file.exists())
    }
}
