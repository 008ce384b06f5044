package app.host.persistence

/** Raised when an idempotency key is reused with a different conversation. */
class ConversationIdempotencyConflict : IllegalArgumentException("idempotency key reused with a different conversation")
