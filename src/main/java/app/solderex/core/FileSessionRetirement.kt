/*
 * Records retirement as a marker file named retired in the directory. retire atomically publishes
 * a one-byte marker, creating the directory when missing; activate deletes the marker; isRetired
 * returns true when the marker can be read. A SessionException passes through and any other
 * failure becomes SessionError.KEYCHAIN.
 */
package app.solderex.core

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * [SessionRetirementStorage] over a marker file. Presence means the session is retired.
 * Publication uses [AtomicFiles]. Storage failures surface as [SessionError.KEYCHAIN].
 */
internal class FileSessionRetirement(directory: File) : SessionRetirementStorage {
    private val marker = File(directory, "retired")

    override fun isRetired(): Boolean =
        try {
            try {
                marker.readBytes()
                true
            } catch (_: FileNotFoundException) {
                // FileNotFoundException also arises when the marker exists but cannot be opened;
                // that is a failure, not active.
                if (marker.exists()) throw IOException("unreadable marker")
                false
            }
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }

    override fun retire() {
        try {
            val directory = marker.parentFile ?: throw IOException("no directory")
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("cannot create directory")
            AtomicFiles.write(marker, byteArrayOf(1))
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }
    }

    override fun activate() {
        try {
            // An absent marker already means active, so only an existing one is deleted.
            if (marker.exists() && !marker.delete()) throw IOException("cannot delete marker")
        } catch (error: SessionException) {
            throw error
        } catch (_: Exception) {
            fail(SessionError.KEYCHAIN)
        }
    }
}
