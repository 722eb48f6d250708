/*
 * Sends one JSON POST per call over HttpURLConnection and returns the status with the response
 * body. For statuses of 400 and up it reads the error stream instead of the input stream.
 * readCapped buffers whichever stream applies. The finally block disconnects the connection
 * whether post returns or throws.
 */
package app.solderex.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** The default [Wire]: a JSON POST over HttpURLConnection; error bodies are returned too. */
class HttpUrlConnectionWire : Wire {
    override fun post(url: String, body: ByteArray): WireResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Redirects are not followed, so a 3xx status comes back as its own response.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // errorStream can be null, for example when there is no body; that case gives an empty
            // array.
            return WireResponse(status, stream?.use(::readCapped) ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    /** Reads the whole body, failing once it passes [Wire.MAX_BODY]. */
    private fun readCapped(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return out.toByteArray()
            // Checked before writing, so a body of exactly MAX_BODY bytes is accepted and one byte
            // more throws.
            if (out.size() + read > Wire.MAX_BODY) throw IOException("body too large")
            out.write(buffer, 0, read)
        }
    }
}
