package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

enum class ExecutiveStatus { ACTIVE, PAUSED, STOPPED, FAILED, BLOCKED }

data class ExecutiveInstance(val executiveId: String, val status: ExecutiveStatus)

@Serializable
data class ExecutiveBudget(val taskBudget: Int, val runtimeLimitMs: Long)

/** The model an Executive uses, and the highest risk class it may be routed for. */
@Serializable
data class ModelPolicy(val modelId: String, val maxRisk: CompanyRiskClass)

@Serializable
data class ExecutiveManifest(
    val id: String,
    val name: String,
    val title: String,
    val department: String,
    val version: Int,
    val budget: ExecutiveBudget,
    val modelPolicy: ModelPolicy,
    val createdAt: Instant,
    val updatedAt: Instant,
)

@Serializable
data class ExecutiveCharter(val mandate: String, val responsibilities: List<String>, val updatedAt: Instant)

/** What an Executive may do: the operating mode, the work kinds and the tools it is permitted. */
@Serializable
data class AuthorityPolicy(
    val version: Int,
    val operatingMode: String,
    val permittedWorkKinds: List<WorkItemKind>,
    val permittedTools: List<String>,
)

data class ExecutiveModeDecision(
    val tenantId: String,
    val executiveId: String,
    val allowed: Boolean,
    val denialReason: String? = null,
)
