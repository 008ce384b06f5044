package app.shared.domain

import kotlinx.serialization.Serializable

/** Who a conversation member or message author is. */
@Serializable
enum class MemberKind { USER, AGENT, EXECUTIVE, MODEL }
