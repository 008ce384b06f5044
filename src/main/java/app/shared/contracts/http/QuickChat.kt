/*
 * Quick Chat shapes. Settings are a configuration plus a revision, and an update names the
 * revision it expects. A run records the trigger and response messages, the model, the provider,
 * the location and the status, and copies the settings it used. ModelResponseStateDto carries the
 * status, chunk sequence, failure and usage that are attached to a message.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * In the tests a run is polled until COMPLETED, and asking to stop a completed run is refused with
 * 409.
 */
@Serializable
enum class AgentRunStatusDto { STARTING, STREAMING, STOPPING, COMPLETED, FAILED, CANCELLED, INTERRUPTED }

@Serializable
enum class ExecutionLocation { LOCAL, CLOUD }

@Serializable
enum class ProviderType { HTTP }

/**
 * Every field defaults, so {"preferredModelDefinitionId":"general-chat"} is a full configuration.
 */
@Serializable
data class QuickChatConfigurationDto(
    val persona: String = "",
    val role: String = "",
    val customInstructions: String = "",
    val tone: String = "",
    val responseStyle: String = "",
    val preferredFormat: String = "",
    val purposeContext: String = "",
    val preferredModelDefinitionId: String? = null,
    val preferredProviderId: String? = null,
)

@Serializable
data class QuickChatSettingsDto(
    val revision: Long,
    val configuration: QuickChatConfigurationDto,
)

/**
 * In the tests, a freshly created Quick Chat accepts expectedRevision 1.
 */
@Serializable
data class UpdateQuickChatSettingsRequest(
    val expectedRevision: Long,
    val configuration: QuickChatConfigurationDto,
    val title: String? = null,
)

@Serializable
data class ModelUsageDto(val inputTokens: Int, val outputTokens: Int)

/** Which run, model and settings revision produced a model message. */
@Serializable
data class ModelResponseProvenanceDto(
    val runId: String,
    val modelDefinitionId: String,
    val providerId: String,
    val providerLabel: String,
    val settingsRevision: Long,
)

/**
 * Unlike QuickChatRunDto, none of these fields has a default.
 */
@Serializable
data class ModelResponseStateDto(
    val status: AgentRunStatusDto,
    val chunkSeq: Long,
    val failureReason: String?,
    val usage: ModelUsageDto?,
)

/** One Quick Chat response run; the response streams into the message [responseMessageId]. */
@Serializable
data class QuickChatRunDto(
    val id: String,
    val conversationId: String,
    val triggerMessageId: String,
    val responseMessageId: String,
    val modelDefinitionId: String,
    val modelId: String,
    val modelName: String,
    val providerId: String,
    val providerLabel: String,
    val location: ExecutionLocation,
    val status: AgentRunStatusDto,
    val settings: QuickChatSettingsDto,
    val startedAt: Instant,
    val endedAt: Instant? = null,
    val chunkSeq: Long = 0,
    val usage: ModelUsageDto? = null,
    val failureReason: String? = null,
    val executiveProvenance: ExecutiveMessageProvenanceDto? = null,
)
