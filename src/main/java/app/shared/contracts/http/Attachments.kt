package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentStateDto { READY }

/** A stored attachment of a conversation; [messageId] is set once a message links it. */
@Serializable
data class AttachmentDto(
    val id: String,
    val conversationId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val state: AttachmentStateDto,
    val messageId: String? = null,
)

/** Announces a chunked transfer: [sha256Hex] is the lowercase digest of the whole payload. */
@Serializable
data class AttachmentTransferMetaDto(
    val transferId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val totalChunks: Int,
)

@Serializable
class AttachmentChunkDto(
    val transferId: String,
    val index: Int,
    val totalChunks: Int,
    val data: ByteArray,
)
