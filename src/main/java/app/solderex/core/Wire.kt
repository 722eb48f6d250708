package app.solderex.core

/**
 * The transport under the guest client.
 */
fun interface Wire {
    fun post(url: String, body: ByteArray): WireResponse

    companion object {
        /**
         * Body size cap in bytes: 65,536 is 64 KiB.
         */
        const val MAX_BODY = 65_536
    }
}
