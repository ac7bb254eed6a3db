package com.nordavex.rdpfido.stream

import java.util.TreeMap

/**
 * Reassembles sharded network frames into decoder-ready frames.
 *
 * A frame that cannot complete is declared lost once it ages past its latency
 * budget, or once a later frame has completed long enough ago. The next released
 * frame is then flagged as following a gap. A completed keyframe ahead of the
 * release point lets everything before it be dropped.
 *
 * Decoding is released in frame order: frame N is held until every earlier frame
 * is resolved (completed or declared lost).
 *
 * The caller feeds shards via [addShard] and asks for released frames + NACK
 * requests via [tick].
 */
class FrameAssembler {

    /**
     * Counters only ever grow; copy() returns a detached snapshot that later updates do not touch.
     */
    class Stats {
        var framesCompleted = 0L; var framesLost = 0L
        var shardsReceived = 0L; var shardsDuplicate = 0L
        var shardsLate = 0L      // for an already released/abandoned frame
        var fecRecovered = 0L    // shards rebuilt from parity
        var nackRequests = 0L

        fun copy() = Stats().also {
            it.framesCompleted = framesCompleted; it.framesLost = framesLost
            it.shardsReceived = shardsReceived; it.shardsDuplicate = shardsDuplicate
            it.shardsLate = shardsLate; it.fecRecovered = fecRecovered
            it.nackRequests = nackRequests
        }
    }

    val stats = Stats()

    /** True while frames are held until the next keyframe arrives. */
    var waitingForKeyframe = false
        private set
    /** Latency budget: maximum age (since the first shard) before an incomplete
     *  frame is abandoned. */
    private var budgetUs: Long = 80_000L

    /**
     * budgetUs is read on every tick, so a change applies at once to frames already held.
     */
    var latencyBudget: Long get() = budgetUs; set(us) { budgetUs = us }

    /**
     * The first shard's header fixes blockCount and frameBytes for the whole frame; later shards
     * must match it.
     */
    private class Partial(val first: VideoShardHeader) {
        /** Per-block state; shard buffers are allocated on the first shard of that block. */
        var blocks = Array(first.blockCount) { Block() }
        var firstSeenUs = 0L
        var completedUs = 0L
        var done = false                 // bytes ready (possibly after FEC)
        var recovered = 0
        var lastNackUs = 0L
        var nackRounds = 0
    }

    private class Block {
        var dataShards = 0; var parityShards = 0; var shardBytes = 0; var blockBytes = 0L
        var shards = arrayOfNulls<ByteArray>(0)     // data+parity slots
        var present = BooleanArray(0)
        var presentCount = 0
        var decoded = false
    }

    private val partials = TreeMap<Long, Partial>()
    private var nextFrame = 0L           // next frame id to release
    private var started = false
    private var newestSeen = 0L

    /** Set when a frame was declared lost; the next released frame is marked
     *  as following a gap. Cleared at delivery. */
    private var pendingGap = false

    /** Copy of a header so the Partial keeps its own. */
    private fun copyHeader(h: VideoShardHeader) = VideoShardHeader().apply {
        frameId = h.frameId; flags = h.flags; codec = h.codec
        blockIndex = h.blockIndex; blockCount = h.blockCount
        shardIndex = h.shardIndex; dataShards = h.dataShards; parityShards = h.parityShards
        format = h.format; frameBytes = h.frameBytes; blockBytes = h.blockBytes
        shardBytes = h.shardBytes; sendTimeUs = h.sendTimeUs; captureTimeUs = h.captureTimeUs
        encodeUsDiv10 = h.encodeUsDiv10; inputMark = h.inputMark
    }

    /**
     * Feed one datagram. Frames that became release-able are appended to [ready]
     * (in id order). Malformed / inconsistent shards are ignored.
     */
    fun addShard(h: VideoShardHeader, payload: ByteArray, offset: Int, size: Int,
                 nowUs: Long, ready: MutableList<AssembledFrame>) {
        stats.shardsReceived++
        if (size != h.shardBytes) return                 // truncated datagram
        if (!isWellFormed(h)) return                     // geometry out of range
        // The first accepted shard fixes the release point; shards with lower ids are counted as
        // late from then on.
        if (!started) { started = true; nextFrame = h.frameId
            // Joining mid-stream: a P-frame can't seed the decoder's chain.
            waitingForKeyframe = h.flags and Protocol.SHARD_KEYFRAME == 0 }
        if (h.frameId < nextFrame) { stats.shardsLate++; return }
        newestSeen = maxOf(newestSeen, h.frameId)
        // firstSeenUs is set only when the partial is created, so the age checks in tick measure
        // from the first shard.
        val p = partials.getOrPut(h.frameId) { Partial(copyHeader(h)).also { it.firstSeenUs = nowUs } }
        if (p.done) { stats.shardsDuplicate++; return }
        if (h.blockCount != p.first.blockCount || h.frameBytes != p.first.frameBytes) return
        val blk = p.blocks[h.blockIndex]
        // An empty slot array means no shard of this block has arrived yet; that first shard fixes
        // the block's geometry.
        if (blk.shards.isEmpty()) {
            blk.dataShards = h.dataShards; blk.parityShards = h.parityShards
            blk.shardBytes = h.shardBytes; blk.blockBytes = h.blockBytes
            blk.shards = arrayOfNulls(h.dataShards + h.parityShards)
            blk.present = BooleanArray(blk.shards.size)
        } else if (blk.dataShards != h.dataShards || blk.parityShards != h.parityShards
                || blk.shardBytes != h.shardBytes || blk.blockBytes != h.blockBytes) {
            return                                       // geometry mismatch
        }
        if (blk.decoded || blk.present[h.shardIndex]) { stats.shardsDuplicate++; return }
        // The payload range is copied, so the caller's buffer is not retained.
        blk.shards[h.shardIndex] = payload.copyOfRange(offset, offset + size)
        blk.present[h.shardIndex] = true
        blk.presentCount++
        if (tryComplete(p, nowUs)) releaseInOrder(ready)
    }

    /** Header geometry must describe indexes inside the frame it claims; NACK
     *  entries carry the shard index in 8 bits. */
    private fun isWellFormed(h: VideoShardHeader): Boolean {
        val frameBytes = h.frameBytes
        // Capped at Int.MAX_VALUE so take() can allocate the frame as one ByteArray.
        if (frameBytes < 0 || frameBytes > Int.MAX_VALUE) return false
        // Each block must be able to hold at least one byte; an empty frame may still have one
        // block.
        if (h.blockCount <= 0 || h.blockCount.toLong() > maxOf(1L, frameBytes)) return false
        if (h.blockIndex < 0 || h.blockIndex >= h.blockCount) return false
        if (h.dataShards <= 0 || h.parityShards < 0) return false
        val total = h.dataShards.toLong() + h.parityShards.toLong()
        // A NACK entry packs the shard index into its low 8 bits, so indexes must stay within
        // 0..255.
        if (total > 256) return false
        return h.shardIndex >= 0 && h.shardIndex < total
    }

    /** Assemble a partial when every block is decodable (data complete or FEC-able). */
    private fun tryComplete(p: Partial, nowUs: Long): Boolean {
        for (blk in p.blocks) {
            if (blk.decoded) continue
            // presentCount includes parity, so a block needs at least dataShards shards of any
            // kind before decoding is tried.
            if (blk.shards.isEmpty() || blk.presentCount < blk.dataShards) return false
            // Data shards missing → reconstruct from parity.
            val allData = blk.present.take(blk.dataShards).all { it }
            if (!allData) {
                val slots = Array(blk.dataShards + blk.parityShards) {
                    // Missing slots get zeroed buffers that are stored back into the block, so
                    // take() finds non-null data slots after decoding.
                    blk.shards[it] ?: ByteArray(blk.shardBytes).also { z -> blk.shards[it] = z } }
                val before = blk.present.take(blk.dataShards).count { !it }
                // On failure the block stays undecoded. The zeroed slots remain marked absent, so
                // a real shard can still fill them and retry.
                if (!Fec.decode(slots, blk.present, blk.dataShards, blk.parityShards, blk.shardBytes)) return false
                p.recovered += before
                stats.fecRecovered += before
            }
            blk.decoded = true
        }
        p.done = true
        p.completedUs = nowUs
        return true
    }

    private fun take(frameId: Long, p: Partial, afterGap: Boolean): AssembledFrame {
        val out = AssembledFrame().apply {
            this.frameId = frameId
            keyframe = p.first.flags and Protocol.SHARD_KEYFRAME != 0
            hostRecovery = p.first.flags and Protocol.SHARD_AFTER_LOSS != 0
            this.afterGap = afterGap
            codec = p.first.codec
            format = p.first.format
            inputMark = p.first.inputMark
            captureTimeUs = p.first.captureTimeUs
            // Encode time arrives in 10 µs units, so 123 becomes 1230 µs.
            encodeUs = p.first.encodeUsDiv10 * 10L
            firstShardUs = p.firstSeenUs
            completedUs = p.completedUs
            recoveredShards = p.recovered
        }
        val frameBytes = p.first.frameBytes.toInt()
        val bytes = ByteArray(frameBytes)
        var off = 0; var ok = true
        for (blk in p.blocks) {
            // Count wire shards including FEC parity.
            out.shardsTotal += blk.dataShards + blk.parityShards
            // The last data shard of a block may be partial. With blockBytes 2500 and shardBytes
            // 1000, the copies are 1000, 1000 and 500 bytes.
            var remaining = blk.blockBytes
            for (s in 0 until blk.dataShards) {
                if (remaining <= 0) break
                val n = minOf(remaining, blk.shardBytes.toLong()).toInt()
                val sh = blk.shards[s]
                if (sh == null || off + n > frameBytes) { ok = false; break }
                System.arraycopy(sh, 0, bytes, off, n)
                off += n; remaining -= n
            }
        }
        // Any shortfall or overrun yields empty data rather than a partly filled frame.
        out.data = if (ok && off == frameBytes) bytes else ByteArray(0)
        return out
    }

    /** Release/abandon frames in order from the head of the partial map. */
    private fun releaseInOrder(ready: MutableList<AssembledFrame>) {
        while (true) {
            // The newest completed keyframe jumps the queue while waiting for one,
            // or whenever it lies ahead of the next frame to release.
            val jump = partials.entries.lastOrNull { (_, q) -> q.done && q.first.flags and Protocol.SHARD_KEYFRAME != 0 }
            if (jump != null && (waitingForKeyframe || jump.key > nextFrame)) {
                // Everything between carries the deps of a chain we abandon.
                val key = jump.key
                val it = partials.iterator()
                while (it.hasNext()) { val (id, q) = it.next(); if (id >= key) break
                    // Completed frames before the keyframe are dropped without being counted as
                    // lost or completed.
                    if (!q.done) stats.framesLost++
                    it.remove() }
                // A keyframe starts a new chain, so it is never flagged as following a gap.
                ready.add(take(key, jump.value, afterGap = false))
                stats.framesCompleted++
                partials.remove(key); nextFrame = key + 1
                waitingForKeyframe = false; pendingGap = false
                continue
            }
            if (waitingForKeyframe) return               // hold everything until a keyframe lands
            val p = partials[nextFrame]
            if (p != null && p.done) {
                ready.add(take(nextFrame, p, afterGap = pendingGap)); stats.framesCompleted++
                pendingGap = false; partials.remove(nextFrame); nextFrame++
            } else return
        }
    }

    /** Abandon [frameId] as lost and flag a gap before the next released frame. */
    private fun markLost(frameId: Long): Boolean {
        partials.remove(frameId)
        stats.framesLost++
        nextFrame = frameId + 1
        pendingGap = true
        return true
    }

    /**
     * Periodic driver: declare overdue frames lost, release them, and build NACK
     * requests. Returns true if any frame was declared lost during this call.
     *
     * A frame is declared lost when it is the blocker in front of a *confirmed*
     * later arrival (its RTT-derived deadline passed while something behind it
     * completed) or when it ages past the full latency budget.
     */
    fun tick(nowUs: Long, rttUs: Long, ready: MutableList<AssembledFrame>, nacks: MutableList<NackEntry>): Boolean {
        if (!started) return false
        // Reorder deadline: twice the RTT plus 2 ms, clamped to 3..40 ms.
        val ooo = (2 * rttUs + 2_000).coerceIn(3_000, 40_000)
        var lost = false
        // Declare lost:
        while (!waitingForKeyframe) {
            val head = partials[nextFrame]
            if (head != null && head.done) break              // will release normally
            // Confirmation: some frame after the head completed long enough ago.
            val laterCompletedUs = partials.entries.firstOrNull { (id, q) ->
                id > nextFrame && q.done }?.value?.completedUs ?: 0L
            val confirmedLate = laterCompletedUs != 0L && nowUs - laterCompletedUs >= ooo
            // Budget: the head has been incomplete longer than the latency budget.
            val aged = head != null && nowUs - head.firstSeenUs > budgetUs
            val headMissing = head == null && newestSeen > nextFrame && confirmedLate
            if (!confirmedLate && !aged && !headMissing) break
            lost = markLost(nextFrame) || lost
            // Skip frames up to the newest seen that never received any shard.
            while (nextFrame <= newestSeen && !partials.containsKey(nextFrame)) {
                stats.framesLost++; nextFrame++
            }
            // This may release frames now at the head; the loop then judges the new head.
            releaseInOrder(ready)
        }
        // Bound memory: frames far past the budget that can never release. While waiting for a
        // keyframe that is every one held (a completed keyframe is released at once).
        val stale = partials.entries.toList()
        for ((id, q) in stale) {
            // With the default 80 ms budget, a frame is dropped here after 320 ms.
            if (nowUs - q.firstSeenUs > budgetUs * 4 && (waitingForKeyframe || !q.done && id < nextFrame)) {
                // An incomplete one counts as lost, as the jump to the keyframe would count it.
                if (!q.done) stats.framesLost++
                partials.remove(id)
            }
        }
        // NACK: incomplete frames once a later frame was seen or they are older
        // than ~RTT/2. Up to three rounds, at least max(RTT, 4 ms) apart.
        val nackMinAge = maxOf(rttUs, 4_000L)
        for ((id, q) in partials) {
            if (q.done) continue
            val age = nowUs - q.firstSeenUs
            // When the remaining budget is shorter than one RTT, a retransmission could not arrive
            // in time.
            if (age > budgetUs - rttUs) continue              // budget nearly gone — let it die
            // If no later frame has been seen, shards may still be in flight, so wait max(RTT/2, 3
            // ms) first.
            if (newestSeen <= id && age < maxOf(rttUs / 2, 3_000L)) continue
            if (q.nackRounds >= 3) continue
            if (q.lastNackUs != 0L && nowUs - q.lastNackUs < nackMinAge) continue
            val req = NackEntry(id)
            for (bi in 0 until q.blocks.size) {
                val blk = q.blocks[bi]
                if (blk.decoded) continue
                if (blk.shards.isEmpty()) {
                    // Nothing of this block arrived — request the first four shards.
                    for (s in 0 until 4) req.shards.add((bi shl 8) or s)   // unknown geometry
                } else {
                    // Only enough of the lowest missing indexes are requested to reach dataShards;
                    // these may include parity slots.
                    var need = blk.dataShards - blk.presentCount
                    for (s in blk.present.indices) {
                        if (need <= 0) break
                        if (!blk.present[s]) { req.shards.add((bi shl 8) or s); need-- }
                    }
                }
            }
            if (req.shards.isNotEmpty()) {
                // One request carries at most 200 shard entries.
                if (req.shards.size > 200) req.shards.subList(200, req.shards.size).clear()
                q.lastNackUs = nowUs; q.nackRounds++; stats.nackRequests++; nacks.add(req)
            }
        }
        return lost
    }

    /** Reset decode expectations and wait for a keyframe. */
    fun resetUntilKeyframe() {
        // Keyframe partials are kept, so one still in progress can jump the queue once it
        // completes.
        waitingForKeyframe = true
        // Drop non-keyframe partials.
        val it = partials.iterator()
        while (it.hasNext()) { if (it.next().value.first.flags and Protocol.SHARD_KEYFRAME == 0) it.remove() }
    }
}
