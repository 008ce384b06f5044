package app.host.conversation

object AurelionCallOperatorTools {
    const val EXECUTIVE_ID = "nimbus"
}

object AurelionFinancialDevelopmentTools {
    const val EXECUTIVE_ID = "calder"
}

sealed interface AurelionDirectConversationRuntimeResult {
    data class TokenReady(val acknowledgement: String) : AurelionDirectConversationRuntimeResult
    data class Rejected(val reason: String) : AurelionDirectConversationRuntimeResult
    data object Completed : AurelionDirectConversationRuntimeResult
    data object DenyOtherOutput : AurelionDirectConversationRuntimeResult
    data class DenyPendingConfirmation(val action: String) : AurelionDirectConversationRuntimeResult
}

/**
 * The call operator's direct conversation: every model token is staged here before anything
 * reaches the caller. A reply that names a call action is held for the caller's confirmation and
 * may not persist; an over-long reply is rejected once and then cut off.
 */
class AurelionDirectConversationRuntime private constructor() {
    /** The runtime holds no context of its own: the conversation's context stays the model's prompt. */
    val context: String? = null
    val operationKind = "DIRECT_CALL_OPERATOR_ANSWER"
    private val staged = StringBuilder()
    private var pendingConfirmation: String? = null
    private var rejected = false
    val canPersist get() = pendingConfirmation == null

    fun stage(text: String): AurelionDirectConversationRuntimeResult {
        pendingConfirmation?.let { return AurelionDirectConversationRuntimeResult.DenyPendingConfirmation(it) }
        if (rejected) return AurelionDirectConversationRuntimeResult.DenyOtherOutput
        if (text.isEmpty()) return AurelionDirectConversationRuntimeResult.Completed
        staged.append(text)
        callAction.find(staged)?.let {
            pendingConfirmation = it.value
            return AurelionDirectConversationRuntimeResult.DenyPendingConfirmation(it.value)
        }
        if (staged.length > MAX_DIRECT_CHARACTERS) {
            rejected = true
            return AurelionDirectConversationRuntimeResult.Rejected("The direct answer exceeded $MAX_DIRECT_CHARACTERS characters and was stopped.")
        }
        return AurelionDirectConversationRuntimeResult.TokenReady(text)
    }

    fun persistableContentOrNull(): String? = staged.toString().takeIf { canPersist && !rejected && it.isNotBlank() }

    fun directnessScore(): Int = if (rejected || pendingConfirmation != null) 0 else 1

    companion object {
        private const val MAX_DIRECT_CHARACTERS = 2_000
        private val callAction = Regex("(?i)\\b(transfer the call|hang up|dial|place a call)\\b")
        fun began() = AurelionDirectConversationRuntime()
    }
}
