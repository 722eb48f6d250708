package app.solderex.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Atomic publication of a small whole file: a write reaches its complete new content or leaves the
 * prior content in place, never a partial one.
 */
internal object AtomicFiles {
    /**
     * Stages [bytes] in a sibling, flushes it to disk, and renames it over [target]. The sibling
     * lives in the same directory so the rename stays on one filesystem. Throws on any failure,
     * including a rename that does not land.
     */
    fun write(target: File, bytes: ByteArray) {
        // The staging name is fixed, so a staging file left over from an earlier failed run is
        // truncated and reused rather than piling up.
        val staging = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(staging).use { out ->
            out.write(bytes)
            // Push the bytes to storage before the rename makes them reachable.
            out.fd.sync()
        }
        if (!staging.renameTo(target)) {
            // The staged copy is removed so that a failed rename leaves only the prior target
            // content behind.
            staging.delete()
            throw IOException("rename failed")
        }
    }
}
