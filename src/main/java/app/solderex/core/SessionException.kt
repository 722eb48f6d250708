package app.solderex.core

/** The typed failure every session operation throws. */
class SessionException(val error: SessionError) : Exception(error.code)
