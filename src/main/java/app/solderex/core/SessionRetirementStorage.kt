/*
 * Declares a retired flag that callers set, clear and query.
 */
package app.solderex.core

interface SessionRetirementStorage {
    fun retire()
    fun isRetired(): Boolean

    fun activate()
}
