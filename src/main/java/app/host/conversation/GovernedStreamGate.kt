/*
 * Forwards entitlement calls to the legacy gate and admission calls to the gateway, so one object
 * serves both interfaces.
 */
package app.host.conversation

import app.shared.contracts.http.OperationsCallAdmissionGateway
import app.shared.contracts.http.RuntimeEntitlementGate

internal class GovernedStreamGate(
    legacyGate: LegacyGovernedStreamGate,
    admission: OperationsCallAdmissionGateway
) : RuntimeEntitlementGate by legacyGate, OperationsCallAdmissionGateway by admission
