/*
 * Tests the receiving side of the stream transport without a network. It covers Fec's byte-wise
 * erasure coding, FrameAssembler's ordering, loss handling and keyframe gating, and the reliable
 * sender and receiver with their RTT estimate. The shard helpers build one-block frames of 4-byte
 * shards, which the assembler takes through addShard and tick with explicit timestamps. The
 * reliable channel is driven by sequence numbers, ACK calls and timestamps on the same scale as
 * the RTO passed in.
 */
package com.nordavex.rdpfido.stream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What gets data across: FEC, frame reassembly, the reliable channels and the RTT behind them. */
class StreamDeliveryTest {

    @Test
    fun fecRebuildsLostDataShardsWhileEnoughParityIsLeft() {
        // Every nonzero byte value has a multiplicative inverse, which decoding needs when it
        // inverts the coding matrix.
        for (a in 1..255) assertEquals(1, Fec.mul(a, Fec.inv(a)))
        val k = 5
        val m = 3
        // The pattern gives each data shard different bytes, so a shard rebuilt into the wrong
        // slot would fail to match.
        val data = Array(k) { i -> ByteArray(16) { (i * 31 + it * 7 + 1).toByte() } }
        val parity = Array(m) { ByteArray(16) }
        Fec.encode(data, k, parity, m, 16)
        fun decode(vararg lost: Int): Array<ByteArray>? {
            // Lost shards are zeroed buffers and the kept ones are copies, so decoding can
            // overwrite them without touching data or parity.
            val shards = Array(k + m) { if (it in lost) ByteArray(16) else (data + parity)[it].copyOf() }
            return shards.takeIf { Fec.decode(it, BooleanArray(k + m) { i -> i !in lost }, k, m, 16) }
        }
        // With m = 3 parity shards, any three losses can be rebuilt: three data shards, one data
        // shard and one parity shard, or one data shard and two parity shards.
        for (lost in listOf(intArrayOf(0, 2, 4), intArrayOf(1, k), intArrayOf(3, k, k + 2))) {
            val rebuilt = decode(*lost)!!
            for (i in 0 until k) assertArrayEquals(data[i], rebuilt[i])
        }
        // Four losses exceed the three parity shards, so decoding fails.
        assertEquals(null, decode(0, 1, 2, k))
        // 129 shards in total, none of them present, is refused.
        assertFalse(Fec.decode(Array(129) { ByteArray(1) }, BooleanArray(129), 100, 29, 1))
    }

    private fun shard(frame: Long, index: Int, data: Int, payload: ByteArray, key: Boolean = false, parity: Int = 0) =
        VideoShardHeader().apply {
            frameId = frame; flags = if (key) Protocol.SHARD_KEYFRAME else 0; blockCount = 1; shardIndex = index
            // frameBytes is dataShards times the 4-byte shard, so a frame is exactly its data
            // shards put together. Parity shards take the indexes from dataShards upward.
            dataShards = data; parityShards = parity; frameBytes = data * 4L; blockBytes = frameBytes; shardBytes = 4
        } to payload

    /**
     * frame * 16 + index * 4 gives each shard of the small frames used here its own bytes.
     */
    private fun bytes(frame: Long, index: Int) = ByteArray(4) { (frame * 16 + index * 4 + it).toByte() }

    private fun FrameAssembler.add(s: Pair<VideoShardHeader, ByteArray>, now: Long): List<AssembledFrame> =
        ArrayList<AssembledFrame>().also { addShard(s.first, s.second, 0, 4, now, it) }

    @Test
    fun framesReleaseInOrderAndALostOneAfterItsBudget() {
        // A shard missing for longer than 30,000 gets its frame given up.
        val a = FrameAssembler().apply { latencyBudget = 30_000 }
        // Frame 1 completes first but waits for frame 0; frame 0 is its two shards in order.
        assertTrue(a.add(shard(0, 0, 2, bytes(0, 0), key = true), 0).isEmpty())
        assertTrue(a.add(shard(1, 0, 1, bytes(1, 0)), 0).isEmpty())
        val ready = a.add(shard(0, 1, 2, bytes(0, 1), key = true), 0)
        assertEquals(listOf(0L, 1L), ready.map { it.frameId })
        assertArrayEquals(bytes(0, 0) + bytes(0, 1), ready[0].data)
        assertTrue(ready[0].keyframe && !ready[1].keyframe)
        // Frame 2 lacks a shard: a NACK asks for it; it is given up once its budget is spent and
        // frame 3 then follows a gap.
        a.add(shard(2, 0, 2, bytes(2, 0)), 1_000_000)
        a.add(shard(3, 0, 1, bytes(3, 0)), 1_000_000)
        val out = ArrayList<AssembledFrame>()
        val nacks = ArrayList<NackEntry>()
        // 5,000 after arrival, frame 2 is still within its budget, so nothing is given up, but a
        // NACK names its missing shard 1.
        assertFalse(a.tick(1_005_000, 20_000, out, nacks))
        assertEquals(listOf(2L to listOf(1)), nacks.map { it.frameId to it.shards })
        // At 29,000 the budget is not yet spent, so frame 3 is still held behind frame 2.
        assertFalse(a.tick(1_029_000, 20_000, out, nacks))
        assertTrue(out.isEmpty())
        // At 31,000 the 30,000 budget is passed: frame 2 is counted lost, and frame 3 comes out
        // flagged as following a gap.
        assertTrue(a.tick(1_031_000, 20_000, out, nacks))
        assertEquals(listOf(3L to true), out.map { it.frameId to it.afterGap })
        assertEquals(1L, a.stats.framesLost)
        // A shard for a frame already given up is late.
        a.add(shard(2, 1, 2, bytes(2, 1)), 1_032_000)
        assertEquals(1L, a.stats.shardsLate)
    }

    @Test
    fun afterAResetOnlyAKeyframeReleasesAndParityFillsItsGap() {
        // Joining mid-stream holds delta frames until a keyframe.
        val joined = FrameAssembler()
        // A new assembler holds delta frames until it has seen a keyframe.
        assertTrue(joined.add(shard(7, 0, 1, bytes(7, 0)), 0).isEmpty() && joined.waitingForKeyframe)
        val a = FrameAssembler()
        assertEquals(1, a.add(shard(4, 0, 1, bytes(4, 0), key = true), 0).size)
        // After a reset, delta frame 5 is held again, even though keyframe 4 was released earlier.
        a.resetUntilKeyframe()
        assertTrue(a.add(shard(5, 0, 1, bytes(5, 0)), 0).isEmpty())
        // Keyframe 6 arrives as its second data shard and the parity; the first is rebuilt.
        val data = arrayOf(bytes(6, 0), bytes(6, 1))
        val parity = arrayOf(ByteArray(4))
        Fec.encode(data, 2, parity, 1, 4)
        // The parity shard is index 2, which is dataShards + 0; only data shard 1 arrives before
        // it.
        assertTrue(a.add(shard(6, 1, 2, data[1], key = true, parity = 1), 0).isEmpty())
        val ready = a.add(shard(6, 2, 2, parity[0], key = true, parity = 1), 0)
        assertEquals(listOf(6L), ready.map { it.frameId })
        assertArrayEquals(data[0] + data[1], ready[0].data)
        assertEquals(1, ready[0].recoveredShards)
        // Once keyframe 6 is out, a delta frame is released at once.
        assertEquals(listOf(7L), a.add(shard(7, 0, 1, bytes(7, 0)), 0).map { it.frameId })
    }

    @Test
    fun reliableChannelsDeliverInOrderAckSelectivelyAndResendAfterTheRto() {
        val rx = ReliableReceiver()
        val got = StringBuilder()
        fun receive(seq: Long, s: String) = rx.onMessage(seq, s.toByteArray()) { got.append(String(it)) }
        receive(0, "a"); receive(2, "c"); receive(4, "e")
        // 1 is next; 2 and 4 are held: bits 0 and 2.
        assertEquals(Triple("a", 1L, 5L), Triple(got.toString(), rx.cumulative, rx.sackBits()))
        receive(1, "b")
        // 1 releases 2 as well, so cumulative moves to 3, and the held 4 becomes bit 0, giving 1.
        assertEquals(Triple("abc", 3L, 1L), Triple(got.toString(), rx.cumulative, rx.sackBits()))
        rx.ackSent()
        receive(0, "a")
        // A duplicate of 0 is not delivered again, but it sets ackPending once more after ackSent
        // cleared it.
        assertTrue(rx.ackPending && got.toString() == "abc")
        receive(3, "d")
        assertEquals(Triple("abcde", 5L, 0L), Triple(got.toString(), rx.cumulative, rx.sackBits()))

        val tx = ReliableSender()
        for (s in listOf("a", "b", "c")) tx.push(s.toByteArray())
        // The callback returns true, so each sequence it is given counts as sent.
        fun due(now: Long) = ArrayList<Long>().also { l -> tx.collectDue(now, 20_000) { seq, _ -> l.add(seq); true } }
        assertEquals(listOf(0L, 1L, 2L), due(0))
        assertEquals(emptyList<Long>(), due(19_999))
        // 0 is acked outright and 2 by its SACK bit; only 1 goes again after the RTO, then after
        // twice the RTO.
        tx.onAck(1, 1)
        assertEquals(2, tx.inFlight)
        assertEquals(listOf(1L), due(20_000))
        assertEquals(emptyList<Long>(), due(59_999))
        // The first resend was at 20,000, so the doubled RTO of 40,000 makes the next one due at
        // 60,000.
        assertEquals(listOf(1L), due(60_000))
        assertEquals(2L, tx.retransmissions)
        tx.onAck(3, 0)
        assertEquals(0 to 0L, tx.inFlight to tx.pendingBytes)
    }

    @Test
    fun rttEstimateSmoothsAndItsRtoStaysInBounds() {
        val rtt = RttEstimator()
        // Before any sample, the estimate starts at 100,000 with an RTO of 200,000.
        assertEquals(100_000L to 200_000L, rtt.srttUs to rtt.rtoUs)
        rtt.sample(40_000)
        // The first sample sets srtt to 40,000 and the variance to half of it; the RTO is 40,000 +
        // 4 × 20,000 = 120,000.
        assertEquals(40_000L to 120_000L, rtt.srttUs to rtt.rtoUs)
        // A negative sample is ignored; the trace below only adds up without it.
        rtt.sample(-1)
        rtt.sample(80_000)
        // With 80,000: the variance becomes 3/4 × 20,000 + 1/4 × 40,000 = 25,000, srtt becomes 7/8
        // × 40,000 + 1/8 × 80,000 = 45,000, and the RTO is 45,000 + 100,000 = 145,000.
        assertEquals(Triple(45_000L, 145_000L, 40_000L), Triple(rtt.srttUs, rtt.rtoUs, rtt.minRttUs))
        // A sample of 1 would give an RTO of 3, which is raised to 15,000; a sample of 400,000
        // would give 1,200,000, which is cut to 500,000.
        assertEquals(15_000L, RttEstimator().apply { sample(1) }.rtoUs)
        assertEquals(500_000L, RttEstimator().apply { sample(400_000) }.rtoUs)
    }
}
