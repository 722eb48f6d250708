/*
 * Pairs a response status code with the raw bytes of its body.
 */
package app.solderex.core

class WireResponse(val status: Int, val body: ByteArray)
