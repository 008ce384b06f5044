/*
 * Tests AttachmentTransferAssembler, which takes a transfer's announced metadata, accepts chunks
 * whose index and total fit it, reports missing chunks and reassembles the bytes only when every
 * chunk is present and their SHA-256 equals the announced hex digest. The 11-byte payload is split
 * at byte 5 into two chunks, so the order of arrival and duplicate chunks can be checked.
 */
package app.host.remote.ops

import app.shared.contracts.http.AttachmentChunkDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AttachmentTransferAssemblerTest {
    private val payload = "hello world".toByteArray()
    /**
     * Lowercase hex SHA-256 of the payload, the form that meta announces.
     */
    private val digest = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
    /**
     * The declared size 11 matches the payload length; only the digest and the chunk count vary.
     */
    private fun meta(sha: String = digest, chunks: Int = 2) = AttachmentTransferMetaDto("t1", "a.txt", "text/plain", 11, sha, chunks)
    private fun chunk(index: Int, data: ByteArray, total: Int = 2) = AttachmentChunkDto("t1", index, total, data)

    @Test
    fun `a repeat announce must match, chunks out of range are refused and the first copy wins`() {
        val assembler = AttachmentTransferAssembler()
        assertTrue(assembler.announce(meta(), 0))
        assertTrue(assembler.announce(meta(), 1))
        // A repeated announce is accepted only if its metadata matches; a different chunk count is
        // refused.
        assertFalse(assembler.announce(meta(chunks = 3), 1))
        // With two chunks, index 2 and -1 are out of range, and a chunk that claims a total of 3
        // disagrees with the announcement.
        assertFalse(assembler.addChunk(chunk(2, payload)))
        assertFalse(assembler.addChunk(chunk(-1, payload)))
        assertFalse(assembler.addChunk(chunk(0, payload, total = 3)))
        // Chunk 1 holds bytes 5 to 10; until chunk 0 arrives, it is listed as missing and
        // reassembly yields null.
        assertTrue(assembler.addChunk(chunk(1, payload.copyOfRange(5, 11))))
        assertEquals(listOf(0), assembler.missingChunks("t1"))
        assertNull(assembler.reassemble("t1"))
        assertTrue(assembler.addChunk(chunk(0, payload.copyOfRange(0, 5))))
        // A second copy of chunk 0 is accepted but ignored, so reassembly still yields the
        // original bytes.
        assertTrue(assembler.addChunk(chunk(0, "XXXXX".toByteArray())))
        assertArrayEquals(payload, assembler.reassemble("t1"))
    }

    @Test
    fun `a payload that does not match its digest is not reassembled`() {
        val assembler = AttachmentTransferAssembler()
        assembler.announce(meta(sha = "0".repeat(64), chunks = 1), 0)
        assembler.addChunk(chunk(0, payload, total = 1))
        // Every chunk is present, yet the all-zero digest does not match, so reassembly yields
        // null.
        assertTrue(assembler.isComplete("t1"))
        assertNull(assembler.reassemble("t1"))
    }
}
