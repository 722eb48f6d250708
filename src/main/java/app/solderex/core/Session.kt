/*
 * Throws a SessionException; its Nothing type lets elvis fallbacks type-check.
 */
package app.solderex.core

fun fail(error: SessionError): Nothing = throw SessionException(error)
