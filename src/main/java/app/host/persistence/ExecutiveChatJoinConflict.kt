package app.host.persistence

/** A join conflicts with immutable conversation state or a prior different choice. */
class ExecutiveChatJoinConflict(message: String) : IllegalArgumentException(message)
