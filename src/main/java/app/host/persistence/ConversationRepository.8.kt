package app.host.persistence

import android.content.Context

/**
 * Context is a plain constructor parameter, not a property, so instances keep no reference to it.
 */
class ConversationRepository(context: Context) {
    // Represent the result contract returned by mark conversation read.
    data class MarkReadResult(
        val unreadCount: Int,
        val lastReadMessageId: String?
    )

    // Group local state data used by the conversation repository workflow.
    private data class UserState(
        val pinned: Boolean,
        val muted: Boolean,
        val archived: Boolean,
        val lastReadMessageId: String?,
        val lastReadSeq: Int
    )

}
