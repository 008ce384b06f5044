/*
 * The only HTTP method forwardLocalAccountRequest can pass through: POST.
 */
package app.host.account

enum class AssessmentPortalProxyMethod { POST }
