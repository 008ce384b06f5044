/*
 * Declares lookup of attachments within a conversation and linking an attachment to a message.
 */
package app.host.conversation

import app.shared.contracts.http.AttachmentDto

interface ConversationAttachmentStore {

    fun get(id: String, conversationId: String): AttachmentDto?

    fun linkToMessage(id: String, conversationId: String, messageId: String): Boolean
}
