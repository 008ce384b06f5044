package app.shared.domain

import kotlinx.serialization.Serializable

/** An opaque identifier; its text form is the raw id. */
@Serializable
@JvmInline
value class Id(val value: String) {
    override fun toString(): String = value
}
