package app.host.persistence

/** Durable outcomes for conversation deletion workflows. */
enum class ConversationDeleteResult { DELETED, REPLAYED, NOT_FOUND, CONFLICT, ACTIVE_RUN, GOVERNED_REFERENCE, UNAVAILABLE }
