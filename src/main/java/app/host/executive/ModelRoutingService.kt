package app.host.executive

import app.shared.domain.CompanyRiskClass
import app.shared.domain.ExecutiveManifest
import app.shared.domain.WorkItemKind

/** Picks an Executive's model from its manifest's model policy. */
class ModelRoutingService(private val manifestLookup: (String) -> ExecutiveManifest?) {
    data class ModelRoute(val executiveId: String, val modelId: String)

    fun resolve(executiveId: String, kind: WorkItemKind, risk: CompanyRiskClass): ModelRoute {
        val manifest = requireNotNull(manifestLookup(executiveId)) { "unknown Executive $executiveId" }
        // A risk above the policy's ceiling has no permitted model; no other model is substituted.
        require(risk <= manifest.modelPolicy.maxRisk) { "${kind.name} work of $risk risk exceeds the model policy of $executiveId" }
        return ModelRoute(executiveId, manifest.modelPolicy.modelId)
    }
}
