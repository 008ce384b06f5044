package app.host.remote.transport

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * DevRelayTrust — dev-only trust anchor for the local relay.
 *
 * Kill-switch:
 *  - Set `COLTER_DEV_RELAY=true` in the process env to opt in to the dev
 *    trust anchor.
 *  - When disabled, [trustManagerOrNull] returns null and the dev cert is
 *    not trusted.
 */
public object DevRelayTrust {
    /**
     * Hex-coded SHA-256 fingerprint of the dev CA.
     */
    public const val DEV_CA_FINGERPRINT_HEX: String =
        "5785cd5a4cf031962bc9f3f93b3bab1e180b249387068a3e1ad2d279a5fe58e9"

    /**
     * Base64 of the DER-encoded dev CA certificate.
     */
    public const val DEV_CA_DER_BASE64: String =
        "MIIDRzCCAi+gAwIBAgIUXkInWQyLBQbBOxCjEbtaKKpiZ2IwDQYJKoZIhvcNAQELBQAwMzETMBEGA1UECgwKQ29sdGVyIERldjEcMBoGA1UEAwwTQ29sdGVyIERldiBSZWxheSBDQTAeFw0yNjA4MDIyMjU0NThaFw0zNjA3MzAyMjU0NThaMDMxEzARBgNVBAoMCkNvbHRlciBEZXYxHDAaBgNVBAMME0NvbHRlciBEZXYgUmVsYXkgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDFNrWtcm9pCATs4hkxc8Uukz8L0IOTUvOWunIfQ76mrznrgpV763+GNA1cdG6oxT3IZkDBB4+mgF/OH76wPbUKtYYb+Kz8cgnev/V19T+izwfSU2Tpwi5KVL32KyF/QEz50yuOBDYqfstzIo40h1QTK6cynWwuB8lnwWZXZYuv9V2Kt53fLqw3ZIbKOlW2mR7TmdbzjQtM2f1sey9+Xi+ICGi/Rmobyxr91bAfkAODSiGbum8VqD58bNsET81ihKQwslXLbb/mqY2xpcRc+PGEuwWoszQS9ZvXg2QTXp2iaWdrE95736XLFhGUO/zNzJov1B5seu5xbxOvXKPsE1jtAgMBAAGjUzBRMB0GA1UdDgQWBBQzsUdsdubIgUfNOzpC+BS0UKLcvDAfBgNVHSMEGDAWgBQzsUdsdubIgUfNOzpC+BS0UKLcvDAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQAFn++wqx81E4mBu3ZpfqPf9HQMHtT4f4YTivvOj/5WyKIil3Guo9VZkS34MouQV/wZp9hwhV0JX7dyehJ4cExCNI3jXJTNk++bn7NF5yvdg01QFuY9yPFr3xLRzLiVY9s13TG4PJuPwYC8ePDzNxTYDgrJXxoQmO4r3BHzYZtQvUiTFMzfjdV2UHOpW+5NK6yETqgANOOXxXXCZgknqiXbRUQ5s92c6xkzQoda1gLgCgZz7jj020aHlSLsrXtYCRuNjzB2cAC85wIvWzL3+Dh6kipvBV27P76BpHcSRD7MxcXqYB9c5fm3kyP9uLa16HwHIu5wzH+UTrFJdEsto0cA"

    /**
     * Whether the dev trust anchor is honored. Read once at first use;
     * later changes to the environment are not picked up.
     */
    public val isEnabled: Boolean by lazy {
        // Only a case-insensitive "true" enables it; an unset variable or any other value leaves
        // it off.
        System.getenv("COLTER_DEV_RELAY")?.equals("true", ignoreCase = true) ?: false
    }

    /**
     * Build an [X509TrustManager] whose only trust anchor is the dev CA.
     */
    public fun trustManager(): X509TrustManager {
        // The DER bytes are parsed on every call; malformed Base64 or certificate data throws
        // here.
        val der = Base64.getDecoder().decode(DEV_CA_DER_BASE64)
        val cf = CertificateFactory.getInstance("X.509")
        val ca = cf.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        // This is an in-memory store of the default type. load(null, null) starts it empty and
        // reads nothing from disk, so the dev CA is its only entry.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // The alias only labels the entry; trust does not depend on it.
            setCertificateEntry("colter-dev-relay-ca", ca)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialised with this store alone, the factory ignores the platform's default anchors,
        // so only chains to the dev CA pass.
        tmf.init(ks)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            ?: error("no X509TrustManager produced for the dev CA KeyStore")
    }

    /**
     * Convenience helper for callers that want a `TrustManager` only when
     * the kill-switch is on; returns null otherwise.
     */
    public fun trustManagerOrNull(): X509TrustManager? =
        if (isEnabled) trustManager() else null
}
