/*
 * Keeps attachment payloads per conversation. store inserts a READY row with no message and reads
 * it back through get. get and linkToMessage both filter on the conversation id, so an attachment
 * id is usable only under its own conversation. Linking is a conditional update, so the first
 * message to link an attachment holds it.
 */
package app.host.persistence

import app.host.conversation.ConversationAttachmentStore
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import java.util.UUID
import kotlinx.datetime.Clock

/** Conversation attachments on the attachment table; a message links an attachment once. */
class AttachmentRepository(private val db: Database) : ConversationAttachmentStore {

    /** Stores a verified payload as a READY attachment of the conversation. */
    fun store(conversationId: String, meta: AttachmentTransferMetaDto, data: ByteArray): AttachmentDto = db.withConnection { c ->
        val id = "att-${UUID.randomUUID()}"
        // message_id is written as NULL, which leaves the row open for exactly one later
        // linkToMessage.
        c.prepareStatement(
            "INSERT INTO attachment(id, conversation_id, message_id, state, name, mime_type, size_bytes, sha256, data, created_at) VALUES(?,?,NULL,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, conversationId); ps.setString(3, AttachmentStateDto.READY.name)
            // size_bytes is the length of the stored bytes themselves.
            ps.setString(4, meta.fileName); ps.setString(5, meta.mimeType); ps.setLong(6, data.size.toLong())
            // created_at is the current instant as an ISO-8601 string.
            ps.setString(7, meta.sha256Hex); ps.setBytes(8, data); ps.setString(9, Clock.System.now().toString())
            ps.executeUpdate()
        }
        // get runs on the connection that withConnection has bound to this thread. The returned
        // DTO therefore has the same shape as any later read of the row.
        checkNotNull(get(id, conversationId))
    }

    /**
     * Asking for an existing id under a different conversation gives null, the same as asking for
     * a missing id.
     */
    override fun get(id: String, conversationId: String): AttachmentDto? = db.withConnection { c ->
        c.prepareStatement("SELECT id, conversation_id, name, mime_type, size_bytes, sha256, state, message_id FROM attachment WHERE id = ? AND conversation_id = ?").use { ps ->
            ps.setString(1, id); ps.setString(2, conversationId)
            // Column order matches the positional AttachmentDto arguments. message_id reads as
            // null while the attachment is unlinked.
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else AttachmentDto(
                    rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6),
                    AttachmentStateDto.valueOf(rs.getString(7)), rs.getString(8),
                )
            }
        }
    }

    /** Links only a READY attachment that no message holds yet. */
    override fun linkToMessage(id: String, conversationId: String, messageId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("UPDATE attachment SET message_id = ? WHERE id = ? AND conversation_id = ? AND state = 'READY' AND message_id IS NULL").use { ps ->
            ps.setString(1, messageId); ps.setString(2, id); ps.setString(3, conversationId)
            // The result is true only when exactly one row changed. It is false for a missing id,
            // another conversation, a state other than READY, or an attachment that is already
            // linked, so a second link attempt always fails.
            ps.executeUpdate() == 1
        }
    }
}
