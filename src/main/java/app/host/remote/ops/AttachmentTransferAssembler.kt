/*
 * Reassembles chunked attachment transfers keyed by transfer id. A transfer must be announced
 * before any of its chunks are accepted. Progress can be checked with the missing-chunk and
 * completeness queries. Reassembly joins the chunks in index order and returns the bytes only when
 * their SHA-256 matches the announced digest. Entries stay in the concurrent map until discard
 * removes them.
 */
package app.host.remote.ops

import app.shared.contracts.http.AttachmentChunkDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * AttachmentTransferAssembler — chunked transfer tracking with SHA-256
 * verification of the reassembled payload.
 */
internal class AttachmentTransferAssembler {
    private class Transfer(
        val meta: AttachmentTransferMetaDto,
        val receivedAt: Long,
    ) {
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap()
    }

    private val transfers = ConcurrentHashMap<String, Transfer>()

    fun announce(meta: AttachmentTransferMetaDto, now: Long): Boolean {
        val existing = transfers[meta.transferId]
        return if (existing != null) {
            // A repeat announce keeps the first entry and its receivedAt, and returns whether the
            // digest and chunk count agree.
            existing.meta.sha256Hex == meta.sha256Hex && existing.meta.totalChunks == meta.totalChunks
        } else {
            transfers[meta.transferId] = Transfer(meta = meta, receivedAt = now)
            true
        }
    }

    fun addChunk(chunk: AttachmentChunkDto): Boolean {
        val transfer = transfers[chunk.transferId] ?: return false
        if (chunk.totalChunks != transfer.meta.totalChunks) return false
        if (chunk.index < 0 || chunk.index >= transfer.meta.totalChunks) return false
        // The first data received for an index wins, and a duplicate still returns true.
        transfer.chunks.putIfAbsent(chunk.index, chunk.data)
        return true
    }

    fun missingChunks(transferId: String): List<Int> {
        val transfer = transfers[transferId] ?: return emptyList()
        return (0 until transfer.meta.totalChunks).filter { !transfer.chunks.containsKey(it) }
    }

    fun isComplete(transferId: String): Boolean {
        val transfer = transfers[transferId] ?: return false
        // Indices are bounds-checked on insert, so a count of totalChunks means every index from 0
        // upward is present.
        return transfer.chunks.size == transfer.meta.totalChunks
    }

    fun reassemble(transferId: String): ByteArray? {
        val transfer = transfers[transferId] ?: return null
        if (!isComplete(transferId)) return null
        val parts = (0 until transfer.meta.totalChunks).map { transfer.chunks[it] ?: return null }
        val assembledSize = parts.sumOf { it.size.toLong() }.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val out = ByteArrayOutputStream(assembledSize)
        for (part in parts) {
            out.write(part)
        }
        val bytes = out.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, and the comparison is case-sensitive.
        val hex = digest.joinToString("") { "%02x".format(it) }
        // On a mismatch the transfer is kept, and its chunks cannot be replaced.
        return if (hex == transfer.meta.sha256Hex) bytes else null
    }

    fun discard(transferId: String) {
        transfers.remove(transferId)
    }
}
