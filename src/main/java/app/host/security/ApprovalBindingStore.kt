package app.host.security

/** Binds governed approvals to Executive work; Executive chat is advisory and holds none. */
class ApprovalBindingStore
