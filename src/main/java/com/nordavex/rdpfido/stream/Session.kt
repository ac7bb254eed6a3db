package com.nordavex.rdpfido.stream

import com.nordavex.rdpfido.core.Hex
import com.nordavex.rdpfido.core.Log
import com.nordavex.rdpfido.gate.RelayParam
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

// monotonic microseconds
fun nowUs(): Long = System.nanoTime() / 1000L

/** The stream session engine, viewer side: handshake, reliable channels, video reassembly, audio,
 *  keepalive, relay paths and path MTU discovery, all multiplexed over one UDP socket. */
class Session {

    /** Current state (see [SessionState]); transitions are logged. */
    @Volatile var state: SessionState = SessionState.Idle
        private set

    private lateinit var config: SessionConfig
    private lateinit var callbacks: SessionCallbacks

    // ---- sockets / crypto ----
    private var socket: DatagramSocket? = null
    private lateinit var sendCipher: PacketCipher
    private lateinit var recvCipher: PacketCipher
    private val replay = ReplayWindow()
    private val nextPacketNumber = AtomicLong(1)
    /** The host's address once a datagram from it authenticates. */
    private var peer: InetSocketAddress? = null
    private val peerLock = Any()

    // ---- threads ----
    private val stopping = AtomicBoolean(false)
    private var networkThread: Thread? = null
    private var sendThread: Thread? = null
    private val queueLock = Object()
    private val urgentQueue = ArrayDeque<OutPacket>()
    private val audioQueue = ArrayDeque<OutPacket>()
    private val bulkQueue  = ArrayDeque<OutPacket>()
    private val pacer = Pacer().apply { setRate(20_000_000L, 64_000) }

    // ---- reliable channels ----
    private val reliableLock = Any()
    private val reliableSend = Array(Protocol.CH_COUNT) { ReliableSender() }
    private val reliableRecv = Array(Protocol.CH_COUNT) { ReliableReceiver() }
    private val reassembly = Array(Protocol.CH_COUNT) { ByteArrayOutputStream() }

    // ---- timing / rtt ----
    private val rtt = RttEstimator()
    private val rttUsAtomic = AtomicLong(0)
    private var startedUs = 0L
    @Volatile private var lastReceiveUs = 0L
    /** Largest datagram the path carries (1200 until discovery proves more); published via [stats]. */
    private val datagramLimit = AtomicInteger(Protocol.MAX_DATAGRAM)
    private var mtuProbeSize = 0
    private var mtuAttempts = 0
    private var mtuLastProbeUs = 0L
    private var mtuVerifying = false
    private var mtuNextRoundUs = 0L
    /** Plaintext budget of one datagram at the current limit (29 bytes of per-datagram overhead). */
    private fun plaintextLimit() = datagramLimit.get() - 29
    private var lastHelloUs = 0L
    private var lastPingUs = 0L
    private var pingId = 0L

    // ---- media biasing ----
    private var viaRelay = false
    private var relayName = ""
    private var relayRttUs = 0L

    // ---- relay paths ----
    /** One relay candidate's state. Probing uses a nonce the echo must match; binding, a token. */
    private class RelayState(val candidate: RelayCandidate) {
        var rttUs = -1L
        var lastProbeUs = 0L
        var probeNonce = 0L
        var probeSentUs = 0L
        var bound = false
        var paired = false
        var lastBindUs = 0L
    }
    private val relays = ArrayList<RelayState>()
    private var lastReport: FeedbackReport? = null
    /** Floor of the assembler's latency budget, microseconds. */
    private var latencyBudgetUs = 80_000L

    // ---- video ----
    private val videoLock = Any()
    private val assembler = FrameAssembler()
    private val delay = DelayTracker()
    private var lastFeedbackUs = 0L
    private var lastRecoveryRequestUs = 0L   // rate limit for requestKeyframe on stuck frames
    /** Reused across datagrams; delivered outside videoLock. */
    private val readyFrames = ArrayList<AssembledFrame>()

    // ---- stats (published by the network thread) ----
    private val statsLock = Any()
    private val stats = SessionStats()

    // ============================== Lifecycle ==============================

    /** Open the UDP socket and start the session threads; the handshake begins immediately. */
    fun start(cfg: SessionConfig, cb: SessionCallbacks) {
        check(state == SessionState.Idle) { "session already started" }
        this.config = cfg; this.callbacks = cb
        sendCipher = PacketCipher(cfg.keys.viewerToHost)
        recvCipher = PacketCipher(cfg.keys.hostToViewer)

        val sock = DatagramSocket(null).apply {
            reuseAddress = false
            receiveBufferSize = 4 * 1024 * 1024
            sendBufferSize = 1 * 1024 * 1024
            bind(InetSocketAddress(cfg.localPort))
            // One millisecond receive timeout keeps the network thread returning to acks and
            // timers even when nothing arrives.
            soTimeout = 1
        }
        socket = sock
        // Every session starts at the 1200-byte floor; only acknowledged probes raise it.
        datagramLimit.set(Protocol.MAX_DATAGRAM)
        relays.clear()
        // Relay states are rebuilt from the config on every start, so measurements never carry
        // over between sessions.
        cfg.relays.forEach { relays.add(RelayState(it)) }
        startedUs = nowUs(); lastReceiveUs = startedUs
        state = SessionState.Connecting

        stopping.set(false)
        // Both threads read the fields set above, so state, sockets and relays must be ready
        // before they start.
        networkThread = Thread({ networkLoop() }, "stream-net").apply { priority = Thread.MAX_PRIORITY; start() }
        sendThread = Thread({ sendLoop() }, "stream-send").apply { priority = Thread.MAX_PRIORITY - 1; start() }
        Log.i("stream session ${"%08X".format(cfg.connId)}: started on UDP ${sock.localPort}, " +
              "${cfg.peerCandidates.size} candidate(s), ${cfg.relays.size} relay(s)")
    }

    /** Shut the session down. Sends Close three times to a known peer, stops the threads and closes
     *  the socket. Safe to call more than once. */
    @Throws(InterruptedException::class)
    fun close(reason: Int = Protocol.CLOSE_NORMAL) {
        val current = state
        // Close records go out only when a peer has been learned, and before the state changes, so
        // the peer hears why the session ended.
        if (current == SessionState.Connecting || current == SessionState.Connected) {
            val p = synchronized(peerLock) { peer }
            if (p != null) repeat(3) {  // best-effort, redundantly
                val pkt = OutPacket()
                // 1171 is the plaintext budget at the 1200-byte floor (1200 - 29), so Close always
                // fits whatever the current limit is.
                val w = Writer(pkt.data, Protocol.HEADER_SIZE, Protocol.MAX_PLAINTEXT)
                w.beginRecord(Protocol.RK_CLOSE, 1); w.u8(reason)
                pkt.size = w.size
                transmit(pkt, p)
            }
            setState(SessionState.Closed, "closed locally")
        }
        stopping.set(true)
        // Wakes the send thread from its queue wait so it sees the stop flag at once.
        synchronized(queueLock) { queueLock.notifyAll() }
        socket?.close()
        val me = Thread.currentThread()
        // Skips joining the calling thread, so close may be called from a callback running on
        // either session thread without waiting on itself.
        listOf(networkThread, sendThread).forEach { if (it != null && it !== me) it.join(2000) }
    }

    private fun setState(s: SessionState, reason: String) {
        // Repeated transitions to the same state are ignored, so callbacks fire once per change.
        val prev = state; if (prev == s) return
        state = s
        Log.i("stream session ${"%08X".format(config.connId)}: $prev -> $s ($reason)")
        callbacks.onState(s, reason)
    }

    /** The bound local UDP port, 0 before [start]. */
    val localPort: Int get() = socket?.localPort ?: 0

    /** Latest engine statistics (network thread publishes; consumers poll). RTT is in microseconds. */
    fun stats(): SessionStats = synchronized(statsLock) {
        SessionStats().apply {
            rttUs = stats.rttUs; minRttUs = stats.minRttUs; lossFraction = stats.lossFraction
            queueDelayUs = stats.queueDelayUs; packetsSent = stats.packetsSent
            packetsReceived = stats.packetsReceived; bytesSent = stats.bytesSent
            bytesReceived = stats.bytesReceived; authFailures = stats.authFailures
            sendFailures = stats.sendFailures
            reliableRetransmissions = stats.reliableRetransmissions
            assembler = stats.assembler; peer = stats.peer; datagramBytes = datagramLimit.get()
            viaRelay = stats.viaRelay; relayName = stats.relayName; relayRttUs = stats.relayRttUs
            receiveRateBps = stats.receiveRateBps
            packetsLost = stats.packetsLost; packetsExpected = stats.packetsExpected
        }
    }

    /** The latest round-trip-time estimate (microseconds); 0 until the first sample. Lock-free. */
    val rttUs: Long get() = rttUsAtomic.get()

    /** Adjust the floor of the assembler's latency budget at runtime; microseconds. */
    fun setLatencyBudget(us: Long) { synchronized(videoLock) { latencyBudgetUs = us; assembler.latencyBudget = us } }

    /** Make the assembler drop frames until the next keyframe. */
    fun resetUntilKeyframe() { synchronized(videoLock) { assembler.resetUntilKeyframe() } }

    // ============================== Send plumbing ==============================

    /** Seal a finished outbound packet into a datagram and send it immediately; false when sealing fails. */
    private fun transmit(packet: OutPacket, to: InetSocketAddress): Boolean {
        // Packet numbers are taken at seal time, not enqueue time, so they rise in actual send
        // order for the peer's replay window.
        PacketHeader.write(packet.data, PacketHeader(packet.type, config.connId, nextPacketNumber.getAndIncrement()))
        val total = sendCipher.seal(packet.data, packet.size, Protocol.DATAGRAM_BUFFER)
        // A zero length from seal means the packet is dropped and nothing is sent.
        if (total == 0) return false
        rawSend(to, packet.data, total)
        return true
    }

    private fun rawSend(to: InetSocketAddress, data: ByteArray, size: Int) {
        val sock = socket ?: return
        // A failed send is counted, not raised.
        var sent = true
        // Any send exception is swallowed; the datagram is still counted in packetsSent and
        // bytesSent, with sendFailures added.
        try { sock.send(DatagramPacket(data, size, to)) } catch (e: Exception) { sent = false }
        synchronized(statsLock) {
            stats.packetsSent++; stats.bytesSent += size
            if (!sent) stats.sendFailures++
        }
    }

    /** One outbound datagram under construction: plaintext buffer, size and packet type. */
    private class OutPacket {
        /**
         * 1536 bytes covers the largest probed datagram (1472) with room for header and sealing
         * overhead.
         */
        val data = ByteArray(Protocol.DATAGRAM_BUFFER)
        var size = 0; var type = Protocol.PT_DATA
        var enqueuedUs = 0L
    }

    /** Queue a control record into an out-of-line control packet and enqueue it (jumps the bulk
     *  queue). The builder writes records via [Writer]; on overflow the partial packet is dropped. */
    private fun queueControlPacket(type: Int = Protocol.PT_DATA, build: (Writer) -> Unit) {
        val pkt = OutPacket()
        val w = Writer(pkt.data, Protocol.HEADER_SIZE, plaintextLimit())
        build(w)
        // An empty or overflowed builder queues nothing; callers get no signal either way.
        if (!w.ok || w.size == 0) return
        pkt.size = w.size; pkt.type = type; pkt.enqueuedUs = nowUs()
        // Control traffic goes to the urgent queue, which the send loop always drains before audio
        // and paced bulk.
        synchronized(queueLock) { urgentQueue.addLast(pkt); queueLock.notify() }   // jumps the bulk queue
    }

    // ============================== Public send API ==============================

    /** Send a complete message on a reliable channel. Messages larger than one record are split
     *  transparently and reassembled at the peer. Returns false for empty or oversized (> 1 MiB)
     *  messages or a session that isn't running. */
    fun sendMessage(channel: Int, data: ByteArray, size: Int = data.size): Boolean {
        // Size 0 and anything over 1 MiB are refused before any chunk is pushed, so a message is
        // never half-queued for these reasons.
        if (size == 0 || size > Protocol.MAX_RELIABLE_MESSAGE) return false
        val current = state
        // Messages accepted while Connecting are buffered and released by the flush that follows
        // the handshake.
        if (current == SessionState.Closed || current == SessionState.Idle) return false
        synchronized(reliableLock) {
            // Split into chunks of <= 1100 bytes; each chunk record carries a 1-byte more-follows flag.
            var offset = 0
            while (offset < size) {
                // Each chunk becomes 1101 bytes with its flag; a 2500-byte message yields chunks
                // of 1100, 1100 and 300 with flags 1, 1, 0.
                val n = min(Protocol.MAX_RELIABLE_FRAGMENT, size - offset)
                val more = offset + n < size
                val chunk = ByteArray(n + 1).also {
                    it[0] = (if (more) 1 else 0).toByte()
                    System.arraycopy(data, offset, it, 1, n)
                }
                reliableSend[channel].push(chunk)
                offset += n
            }
        }
        // While Connecting nothing is flushed here; the Hello ack handler flushes once the path
        // exists.
        if (current == SessionState.Connected) flushReliable(nowUs())
        return true
    }

    /** Send an audio frame (unreliable; with 16 frames waiting, the oldest is dropped). */
    fun sendAudio(seq: Long, captureUs: Long, codec: Int, data: ByteArray, size: Int) {
        if (state != SessionState.Connected) return
        val pkt = OutPacket()
        val w = Writer(pkt.data, Protocol.HEADER_SIZE, plaintextLimit())
        // Body is 4 (seq) + 8 (capture time) + 1 (codec) + the frame, hence size + 13.
        w.beginRecord(Protocol.RK_AUDIO_FRAME, size + 13)
        w.u32(seq); w.u64(captureUs); w.u8(codec); w.bytes(data, 0, size)
        // A frame too large for one datagram at the current limit is dropped silently.
        if (!w.ok) return
        pkt.size = w.size; pkt.enqueuedUs = nowUs()
        synchronized(queueLock) {
            // Bounded: the oldest audio is the least useful.
            while (audioQueue.size >= 16) audioQueue.removeFirst()
            audioQueue.addLast(pkt)
            queueLock.notify()
        }
    }

    /** Queue the reliable records that are due (new or past the RTO) on channels 0 and 1. Records of
     *  more than 256 bytes get their own bulk packet; smaller ones share urgent packets. */
    private fun flushReliable(nowUs: Long) {
        val rtoUs = rtt.rtoUs
        synchronized(reliableLock) {
            for (ch in 0 until Protocol.CH_COUNT) {
                // Channel 2 is skipped, so its records are never flushed from here.
                if (ch == Protocol.CH_FILE) continue
                var small: OutPacket? = null
                var smallSize = 0
                fun flushSmall() {
                    val p = small
                    if (p == null || smallSize == 0) return
                    p.size = smallSize; p.enqueuedUs = nowUs
                    synchronized(queueLock) { urgentQueue.addLast(p); queueLock.notify() }
                    small = null; smallSize = 0
                }
                reliableSend[ch].collectDue(nowUs, rtoUs) { seq, msg ->
                    val bodyLen = msg.size + 5
                    // Full on-wire size, including the type byte and varint length, used to decide
                    // whether it still fits the shared packet.
                    val recordLen = varintSize(bodyLen) + 1 + bodyLen
                    // Large records go to the paced bulk queue one per packet; small ones batch
                    // into urgent packets to save datagrams.
                    if (msg.size > 256) {
                        val pkt = OutPacket()
                        val w = Writer(pkt.data, Protocol.HEADER_SIZE, Protocol.MAX_PLAINTEXT)
                        w.beginRecord(Protocol.RK_RELIABLE, bodyLen)
                        w.u8(ch); w.u32(seq); w.bytes(msg)
                        // A record that can't be encoded is reported as handled, so it isn't
                        // offered again on each pass.
                        if (!w.ok) return@collectDue true
                        pkt.size = w.size; pkt.enqueuedUs = nowUs
                        synchronized(queueLock) {
                            if (bulkQueue.size < 16) {
                                bulkQueue.addLast(pkt)
                                return@collectDue true
                            }
                        }
                        // Reached only when the bulk queue already holds 16 packets; the record is
                        // reported as not queued rather than growing the queue.
                        return@collectDue false
                    }
                    // Starts a new shared packet when the next record would overflow the 1171-byte
                    // budget of the current one.
                    if (small != null && Protocol.MAX_PLAINTEXT - smallSize < recordLen) flushSmall()
                    if (small == null) { small = OutPacket(); smallSize = 0 }
                    // Writes after the records already placed: offset 13 plus the bytes used, with
                    // only the remaining budget available.
                    val w = Writer(small!!.data, smallSize + Protocol.HEADER_SIZE, Protocol.MAX_PLAINTEXT - smallSize)
                    w.beginRecord(Protocol.RK_RELIABLE, bodyLen)
                    w.u8(ch); w.u32(seq); w.bytes(msg)
                    smallSize += w.size
                    true
                }
                // Whatever shared packet is left at the end of a channel is queued, so records
                // never sit in a half-built packet across passes.
                flushSmall()
            }
        }
        synchronized(queueLock) { queueLock.notify() }
    }

    /** Queue one control packet acknowledging every channel with an ack pending. */
    private fun sendAcks() {
        synchronized(reliableLock) {
            var pending = false
            // Checking first avoids building an empty control packet when no channel has anything
            // to acknowledge.
            for (receiver in reliableRecv) pending = pending || receiver.ackPending
            if (pending) queueControlPacket { w ->
                for (ch in 0 until Protocol.CH_COUNT) {
                    val receiver = reliableRecv[ch]
                    if (receiver.ackPending) {
                        w.beginRecord(Protocol.RK_ACK, 9)
                        // Each ack carries the cumulative sequence plus a 32-bit selective bitmap;
                        // ackSent clears the pending flag inside the same lock.
                        w.u8(ch); w.u32(receiver.cumulative); w.u32(receiver.sackBits())
                        receiver.ackSent()
                    }
                }
            }
        }
    }

    private fun sendFeedback(nowUs: Long) {
        val report = synchronized(videoLock) { delay.makeReport(nowUs) }
        // Kept so the stats pass can fold this report's loss counts into the running totals.
        lastReport = report
        queueControlPacket { w -> w.beginRecord(Protocol.RK_FEEDBACK, FeedbackReport.BODY_SIZE); report.write(w) }
    }

    // ============================== Send loop ==============================

    private fun sendLoop() {
        while (!stopping.get()) {
            val now = nowUs()
            var pkt: OutPacket? = null
            val peerNow = synchronized(peerLock) { peer }
            synchronized(queueLock) {
                var waitUs = 5_000L
                when {
                    // Nothing is dequeued until the peer is known, so queued packets survive the
                    // handshake instead of being sent nowhere.
                    peerNow != null && urgentQueue.isNotEmpty() -> pkt = urgentQueue.removeFirst()
                    peerNow != null && audioQueue.isNotEmpty() -> pkt = audioQueue.removeFirst()
                    peerNow != null && bulkQueue.isNotEmpty() -> {
                        // Pacing counts the whole datagram: plaintext plus the 29 bytes of header
                        // and sealing overhead.
                        val wire = bulkQueue.first().size + 29
                        val wait = pacer.delayFor(wire, now)
                        // Only bulk is paced; urgent and audio packets bypass the pacer entirely.
                        if (wait <= 0) { pkt = bulkQueue.removeFirst(); pacer.consume(wire, now) }
                        else waitUs = wait
                    }
                }
                // Nothing sendable (or no peer yet): wait until more arrives or the pacer says the
                // head may go.
                if (pkt == null) try { queueLock.wait(max(1L, waitUs / 1000)) } catch (_: InterruptedException) {}
            }
            // Queued packets wait until the peer address is known.
            pkt?.let { transmit(it, peerNow!!) }
        }
    }

    // ============================== Receive loop ==============================

    private fun networkLoop() {
        val buf = ByteArray(Protocol.DATAGRAM_BUFFER)
        val dgram = DatagramPacket(buf, buf.size)
        val sock = socket ?: return
        while (!stopping.get()) {
            // At most 256 datagrams per pass, so a flood can't starve acks and timers; a timeout
            // (n = 0) ends the batch early.
            for (i in 0 until 256) {
                if (stopping.get()) break
                dgram.setData(buf, 0, buf.size)
                val n = try { sock.receive(dgram); dgram.length }
                        catch (_: SocketTimeoutException) { 0 }
                        catch (e: Exception) { if (stopping.get()) return; setState(SessionState.Closed, "socket error: ${e.message}"); stopping.set(true); return }
                if (n <= 0) break
                handleDatagram(buf, n, (dgram.socketAddress as InetSocketAddress), nowUs())
            }
            sendAcks()
            runTimers(nowUs())
            // Also exits when a record or timer closed the session during this pass.
            if (state == SessionState.Closed) return
        }
    }

    private fun sameAddress(a: InetSocketAddress, b: InetSocketAddress): Boolean {
        // Ports are compared first; addresses only after mapping 4-in-6 forms to plain v4.
        if (a.port != b.port) return false
        val ha = normalize(a.address); val hb = normalize(b.address)
        return ha == hb
    }

    /** Map the same host's 4-in-6 (`::ffff:a.b.c.d`) and plain-v4 forms to one normal form — the two
     *  arrive depending on the socket, and to a peer-learning check they must look identical. */
    private fun normalize(a: InetAddress): InetAddress {
        if (a is Inet6Address) {
            val b = a.address
            // The mapped form is ten zero bytes, then 0xff 0xff, then the four v4 bytes.
            val mapped = (0 until 10).all { b[it].toInt() == 0 } && b[10] == 0xff.toByte() && b[11] == 0xff.toByte()
            if (mapped) return InetAddress.getByAddress(b.copyOfRange(12, 16))
        }
        return a
    }

    private fun handleDatagram(data: ByteArray, length: Int, from: InetSocketAddress, nowUs: Long) {
        // Relay traffic (probe echoes and binding acks) never touches the packet cipher.
        if (handleRelayPacket(data, length, from, nowUs)) return
        val header = PacketHeader()
        if (!PacketHeader.read(data, length, header)) return
        if (header.connId != config.connId) return               // not ours
        // The freshness check runs before decryption but the window is only updated after it
        // succeeds, so unauthenticated datagrams never move it.
        if (!replay.fresh(header.packetNumber)) return            // replay / duplicate
        val payloadLen = recvCipher.open(data, length)            // decrypts in place
        if (payloadLen < 0) { synchronized(statsLock) { stats.authFailures++ }; return }  // forged or tampered

        // Computed before recording, since recording would make every fresh packet look like it
        // didn't advance.
        val advancedHighest = header.packetNumber > replay.highestSeen
        replay.record(header.packetNumber)
        lastReceiveUs = nowUs

        // Learn the peer from the first authenticated datagram; move only when a newer packet
        // arrives from another address.
        val peerChanged = synchronized(peerLock) {
            val p = peer
            when {
                p == null -> { peer = from; true }
                // A reordered older packet from another address does not move the peer; only a
                // packet above the highest seen can.
                sameAddress(p, from) || !advancedHighest -> false
                else -> {
                    Log.i("stream session ${"%08X".format(config.connId)}: peer moved $p -> $from")
                    peer = from
                    true
                }
            }
        }
        if (peerChanged) {
            val onRelay = relayFor(from)
            viaRelay = onRelay != null
            relayName = onRelay?.candidate?.name ?: ""
            // An unmeasured relay (rtt -1) is reported as 0.
            relayRttUs = onRelay?.rttUs?.coerceAtLeast(0L) ?: 0L
            if (onRelay != null) {
                Log.i("stream session: path goes through relay $relayName " +
                      "($from, probe rtt ${relayRttUs / 1000.0} ms)")
            }
            // A new path starts MTU discovery over from 1200.
            datagramLimit.set(Protocol.MAX_DATAGRAM)
            // Restarts discovery at once (next round due now) with no probe in flight.
            mtuProbeSize = 0; mtuNextRoundUs = nowUs; mtuAttempts = 0; mtuVerifying = false
            // Wakes the send loop, which may have been holding packets until a peer existed.
            synchronized(queueLock) { queueLock.notify() }
        }

        synchronized(statsLock) {
            stats.packetsReceived++; stats.bytesReceived += length
            stats.peer = from.toString().removePrefix("/")
            stats.viaRelay = viaRelay; stats.relayName = relayName; stats.relayRttUs = relayRttUs
        }
        // The delay tracker sees every authenticated packet number, which its loss report is built
        // from.
        synchronized(videoLock) { delay.onDatagram(header.packetNumber) }

        // Records start right after the 13-byte header; open returns only the plaintext length.
        handleRecords(data, Protocol.HEADER_SIZE, Protocol.HEADER_SIZE + payloadLen,
                      from, nowUs, header.type == Protocol.PT_HANDSHAKE)
    }

    /** Relay datagrams sit outside the packet cipher: a probe echo (millisecond RTT) and a
     *  binding ack (pairing state). Returns true when the datagram was a relay datagram. */
    private fun handleRelayPacket(data: ByteArray, length: Int, from: InetSocketAddress, nowUs: Long): Boolean {
        if (length == 0) return false
        val kind = data[0].toInt() and 0xFF
        // 17: probe echo, 19: binding ack; 16 and 18 (probe and binding request) are dropped.
        if (kind != Protocol.PT_RELAY_PROBE_ACK && kind != Protocol.PT_RELAY_BIND_ACK) {
            // Requests addressed to a relay are consumed here without a reply; any other first
            // byte falls through to the session path.
            return kind == Protocol.PT_RELAY_PROBE || kind == Protocol.PT_RELAY_BIND
        }
        // Echoes from addresses that match no configured relay are swallowed, not passed to the
        // cipher.
        val relay = relayFor(from) ?: return true
        if (kind == Protocol.PT_RELAY_PROBE_ACK) {
            if (length != Protocol.RELAY_PROBE_SIZE) return true
            // The nonce is read little-endian, matching how the probe wrote it.
            var nonce = 0L; for (i in 0 until 8) nonce = nonce or ((data[1 + i].toLong() and 0xFF) shl (i * 8))
            // Only the first matching echo sets the RTT; later echoes and stale nonces are
            // ignored.
            if (nonce == relay.probeNonce && relay.rttUs < 0) {
                // Clamped to at least 1 so a measured relay never looks unmeasured (negative) or
                // zero.
                relay.rttUs = max(nowUs - relay.probeSentUs, 1L)
                Log.i("stream: relay ${relay.candidate.name} answers in ${relay.rttUs / 1000.0} ms")
            }
        } else {
            // Binding ack: kind + 16-byte token + status (0 = bound, 1 = bound and paired).
            if (length != Protocol.RELAY_BIND_SIZE) return true
            // Any token byte mismatch drops the ack without changing binding state.
            for (i in 0 until Protocol.RELAY_TOKEN_SIZE) if (data[1 + i] != relay.candidate.token[i]) return true
            val status = data[17].toInt() and 0xFF
            if (status == Protocol.RELAY_BOUND || status == Protocol.RELAY_PAIRED) {
                if (!relay.bound) Log.i("stream: bound at relay ${relay.candidate.name}")
                relay.bound = true
                relay.paired = status == Protocol.RELAY_PAIRED
            } else Log.w("stream: relay ${relay.candidate.name} refused the binding")
        }
        return true
    }

    /** Delay before relay [index] joins the handshake: the configured relay delay when direct
     *  candidates exist, plus 250 ms for every relay ranked ahead of it (measured and faster
     *  first, then list order). */
    private fun relayStartDelayUs(index: Int): Long {
        // With no direct candidates relays start immediately; otherwise they wait the configured
        // delay first.
        val delay = if (config.peerCandidates.isEmpty()) 0L else config.relayDelayMs * 1000L
        val mine = relays[index]
        var waitTiers = 0
        for (i in relays.indices) {
            if (i == index) continue
            val other = relays[i]
            // Measured relays rank by RTT with list order breaking ties; any measured relay ranks
            // ahead of an unmeasured one, and unmeasured ones rank by list order.
            val ahead = if (other.rttUs >= 0 && mine.rttUs >= 0)
                other.rttUs < mine.rttUs || (other.rttUs == mine.rttUs && i < index)
            else
                other.rttUs >= 0 || (mine.rttUs < 0 && i < index)
            if (ahead) waitTiers++
        }
        // Example: relays at 30 ms, unmeasured and 10 ms: index 0 has one ahead and waits delay +
        // 250 ms, index 1 waits delay + 500 ms.
        return delay + waitTiers * 250_000L
    }

    private fun relayFor(address: InetSocketAddress): RelayState? =
        relays.firstOrNull { sameAddress(it.candidate.address, address) }

    /** Probe every unmeasured relay each 300 ms and, once its start delay has passed, send a
     *  binding request each 500 ms until it pairs. */
    private fun runRelayTimers(nowUs: Long) {
        if (relays.isEmpty()) return
        for (i in relays.indices) {
            val relay = relays[i]
            // Probing stops for good once a relay has an RTT.
            if (relay.rttUs < 0 && nowUs - relay.lastProbeUs >= 300_000L) {
                relay.lastProbeUs = nowUs; relay.probeSentUs = nowUs
                // Distinct nonce per probe, so a stale echo can't set the RTT.
                relay.probeNonce = (nowUs * -7046029254386353131L) xor ((i + 1).toLong() shl 56) xor config.connId
                val probe = ByteArray(Protocol.RELAY_PROBE_SIZE)
                probe[0] = Protocol.PT_RELAY_PROBE.toByte()
                for (b in 0 until 8) probe[1 + b] = (relay.probeNonce ushr (b * 8)).toByte()
                rawSend(relay.candidate.address, probe, probe.size)
            }
            // Binding repeats every 500 ms even after bound, until the relay reports it paired.
            if (!relay.paired && nowUs - startedUs >= relayStartDelayUs(i) &&
                nowUs - relay.lastBindUs >= 500_000L) {
                relay.lastBindUs = nowUs
                val bind = ByteArray(Protocol.RELAY_BIND_SIZE)
                bind[0] = Protocol.PT_RELAY_BIND.toByte()
                System.arraycopy(relay.candidate.token, 0, bind, 1, Protocol.RELAY_TOKEN_SIZE)
                // Binding request: kind 18, 16-byte token, then a trailing byte of 2.
                bind[17] = 2
                rawSend(relay.candidate.address, bind, bind.size)
            }
        }
    }

    /** Dispatch every record in one decrypted payload. */
    private fun handleRecords(data: ByteArray, start: Int, end: Int, from: InetSocketAddress,
                              nowUs: Long, handshakePacket: Boolean) {
        val r = Reader(data, start, end)
        // Frames collected below are delivered only after every record of this datagram is
        // processed.
        readyFrames.clear()
        while (r.remaining > 0) {
            val type = r.u8(); val length = r.varint()
            // A length beyond the payload ends parsing of the whole datagram; records already
            // handled stay handled.
            if (!r.ok || length < 0 || length > r.remaining) return   // malformed packet: stop (already authenticated)
            val bodyLength = length.toInt()
            val bodyStart = r.view(bodyLength)
            if (bodyStart < 0) return
            val b = Reader(data, bodyStart, bodyStart + bodyLength)

            // Handshake packets are accepted only carrying handshake records.
            if (handshakePacket && type != Protocol.RK_HELLO && type != Protocol.RK_HELLO_ACK) continue

            when (type) {
                Protocol.RK_HELLO, Protocol.RK_HELLO_ACK -> {   // Hello / Hello ack
                    val version = b.u32(); val role = b.u8(); val connId = b.u32(); val echo = b.u64()
                    // Hellos from our own role (2) are ignored, so a reflected Hello can't
                    // complete the handshake.
                    if (!b.ok || version != Protocol.VERSION || role == Protocol.ROLE_VIEWER) continue
                    if (connId != config.connId) continue     // a Hello for another session
                    if (type == Protocol.RK_HELLO) {
                        // Echo the peer's timestamp so it can measure RTT.
                        val pkt = OutPacket()
                        pkt.type = Protocol.PT_HANDSHAKE
                        val w = Writer(pkt.data, Protocol.HEADER_SIZE, Protocol.MAX_PLAINTEXT)
                        w.beginRecord(Protocol.RK_HELLO_ACK, 17)
                        w.u32(Protocol.VERSION); w.u8(Protocol.ROLE_VIEWER); w.u32(config.connId); w.u64(echo)
                        pkt.size = w.size
                        // The ack goes to the sender's address, not the learned peer, so each
                        // candidate path answers on itself.
                        transmit(pkt, from)
                    } else if (echo > 0 && echo <= nowUs) {
                        rtt.sample(nowUs - echo)
                    }
                    if (state == SessionState.Connecting) {
                        setState(SessionState.Connected, "handshake with $from")
                        // Releases messages queued by sendMessage while Connecting.
                        flushReliable(nowUs)            // release anything queued before connect
                    }
                }
                Protocol.RK_PING -> {   // ping
                    val pid = b.u32(); val sent = b.u64()
                    if (b.ok) queueControlPacket { w -> w.beginRecord(Protocol.RK_PONG, 12); w.u32(pid); w.u64(sent) }
                }
                Protocol.RK_PONG -> {   // pong
                    b.u32(); val sent = b.u64()
                    if (b.ok && sent > 0 && sent <= nowUs) rtt.sample(nowUs - sent)
                }
                Protocol.RK_VIDEO_SHARD -> {   // video shard
                    val shard = VideoShardHeader()
                    if (!VideoShardHeader.read(b, shard)) continue
                    val shardPayloadLength = b.remaining
                    val shardPayloadStart = b.view(shardPayloadLength)
                    if (shardPayloadStart < 0) continue
                    synchronized(videoLock) {
                        // Flag 2 shards still reach the assembler; only delay measurement skips
                        // them.
                        if ((shard.flags and Protocol.SHARD_RETRANSMIT) == 0)   // shards flagged 2 don't feed the delay tracker
                            // Size fed to the tracker is the record body plus the 29 bytes of
                            // datagram overhead.
                            delay.onPacket(nowUs, shard.sendTimeUs, bodyLength + 29)
                        assembler.addShard(shard, data, shardPayloadStart, shardPayloadLength, nowUs, readyFrames)
                    }
                }
                Protocol.RK_AUDIO_FRAME -> {   // audio frame
                    val seq = b.u32(); val clock = b.u64(); val codec = b.u8()
                    val blockLen = b.remaining; val blockStart = b.view(blockLen)
                    if (b.ok && blockStart >= 0) callbacks.onAudio(seq, clock, codec, data, blockStart, blockLen)
                }
                Protocol.RK_RELIABLE -> {   // reliable data
                    val ch = b.u8(); val seq = b.u32()
                    val chunkLen = b.remaining; val chunkStart = b.view(chunkLen)
                    if (!b.ok || ch >= Protocol.CH_COUNT || chunkStart < 0) continue
                    val delivered = ArrayList<ByteArray>()
                    // Copied because buf is overwritten by the next receive while the receiver may
                    // hold out-of-order chunks.
                    val chunk = data.copyOfRange(chunkStart, chunkStart + chunkLen)  // the receive buffer is reused
                    synchronized(reliableLock) {
                        reliableRecv[ch].onMessage(seq, chunk) { delivered.add(it) }
                    }
                    for (piece in delivered) {
                        if (piece.isEmpty()) continue
                        // Each data record is (1 flag byte, message bytes); flag = more follows.
                        val stream = reassembly[ch]
                        val more = piece[0].toInt() and 1 != 0
                        // A message growing past 1 MiB is discarded whole, and its remaining
                        // chunks restart an empty buffer.
                        if (stream.size() + piece.size - 1 > Protocol.MAX_RELIABLE_MESSAGE) { stream.reset(); continue }
                        stream.write(piece, 1, piece.size - 1)
                        if (!more) {
                            val msg = stream.toByteArray(); stream.reset()
                            // A message whose chunks carried no bytes is not delivered.
                            if (msg.isEmpty()) continue
                            callbacks.onMessage(ch, msg, msg.size)
                        }
                    }
                }
                Protocol.RK_ACK -> {   // reliable ack
                    val ch = b.u8(); val ackThrough = b.u32(); val bitmap = b.u32()
                    if (!b.ok || ch >= Protocol.CH_COUNT) continue
                    synchronized(reliableLock) { reliableSend[ch].onAck(ackThrough, bitmap) }
                }
                Protocol.RK_MTU_PROBE -> {   // MTU probe
                    // Acknowledge probe sizes within 1200..1472; the ack tells the peer that size got through.
                    val probeLen = b.u16()
                    // Sizes outside the probe range get no ack.
                    if (b.ok && probeLen in Protocol.MAX_DATAGRAM..Protocol.MAX_DATAGRAM_PROBED)
                        queueControlPacket { w -> w.beginRecord(Protocol.RK_MTU_ACK, 2); w.u16(probeLen) }
                }
                Protocol.RK_MTU_ACK -> {   // MTU probe ack
                    val probeLen = b.u16()
                    if (b.ok) onMtuAck(probeLen, nowUs)
                }
                Protocol.RK_CLOSE -> {   // close
                    // Nothing after a close record is processed, including frames collected
                    // earlier in this datagram.
                    setState(SessionState.Closed, "closed by peer (reason ${b.u8()})")
                    stopping.set(true); synchronized(queueLock) { queueLock.notifyAll() }
                    return
                }
                else -> {}   // unknown record type: skipped (forward compatibility)
            }
        }
        // Deliver the frames this datagram completed.
        if (readyFrames.isNotEmpty()) {
            // Copied so callbacks never see the reused list, which the next datagram clears.
            val frames = ArrayList(readyFrames); readyFrames.clear()
            frames.forEach { callbacks.onVideo(it) }
        }
    }

    // ============================== Timer pass ==============================

    private fun runTimers(nowUs: Long) {
        when (state) {
            SessionState.Connecting -> {
                runRelayTimers(nowUs)
                if (nowUs - lastHelloUs >= 100_000L) {
                    lastHelloUs = nowUs; queueHello(nowUs)
                }
                // The handshake deadline counts from start, not from the last Hello.
                if (nowUs - startedUs > config.handshakeTimeoutMs * 1000L) {
                    setState(SessionState.Closed, "handshake timed out")
                    stopping.set(true)
                }
            }
            SessionState.Connected -> {
                // Any authenticated datagram counts as activity, not only pongs.
                if (nowUs - lastReceiveUs > config.idleTimeoutMs * 1000L) {
                    setState(SessionState.Closed, "peer went silent")
                    stopping.set(true); return
                }
                if (nowUs - lastPingUs >= 250_000L) {
                    lastPingUs = nowUs; pingId++
                    val pid = pingId
                    queueControlPacket { w -> w.beginRecord(Protocol.RK_PING, 12); w.u32(pid); w.u64(nowUs) }
                }
                flushReliable(nowUs)
                runMtuTimers(nowUs)
                // Published after flushReliable so readers see the estimate this pass used.
                rttUsAtomic.set(rtt.srttUs)

                if (nowUs - lastFeedbackUs >= 20_000L) {
                    lastFeedbackUs = nowUs
                    sendFeedback(nowUs)
                }

                val readyList = ArrayList<AssembledFrame>()
                val repairs = ArrayList<NackEntry>()
                val wantKeyframe: Boolean = synchronized(videoLock) {
                    // The latency budget grows with the measured round trip so a repair can still
                    // arrive in time.
                    val srttUs = rtt.srttUs
                    // Budget is max(floor, 1.5 × srtt + 20 ms); at 40 ms srtt that is 80 ms, so
                    // the default floor still rules.
                    assembler.latencyBudget = max(latencyBudgetUs, 3 * srttUs / 2 + 20_000L)
                    val want = assembler.tick(nowUs, srttUs, readyList, repairs)
                    delay.framesCompleted = assembler.stats.framesCompleted
                    delay.framesLost = assembler.stats.framesLost
                    delay.fecRecovered = assembler.stats.fecRecovered
                    delay.nacksSent = assembler.stats.nackRequests
                    want
                }
                readyList.forEach { callbacks.onVideo(it) }
                repairs.forEach { e ->
                    // At most 500 shard indices per NACK.
                    queueControlPacket { w ->
                        val count = min(e.shards.size, 500)
                        // Body is 4 (frame id) + 2 (count) + 2 bytes per index, each written high
                        // byte first.
                        w.beginRecord(Protocol.RK_NACK, 6 + count * 2)
                        w.u32(e.frameId); w.u16(count)
                        for (i in 0 until count) { w.u8(e.shards[i] ushr 8); w.u8(e.shards[i] and 0xFF) }
                    }
                }
                // Keyframe requests are limited to one per 150 ms however often the assembler
                // asks.
                if (wantKeyframe && nowUs - lastRecoveryRequestUs >= 150_000L) {
                    lastRecoveryRequestUs = nowUs
                    sendMessage(Protocol.CH_CONTROL, Msg.requestKeyframe())
                }

                synchronized(statsLock) {
                    stats.rttUs = rtt.srttUs; stats.minRttUs = rtt.minRttUs
                    // videoLock is taken inside statsLock here; taking them in the other order
                    // elsewhere would risk deadlock.
                    synchronized(videoLock) { stats.queueDelayUs = delay.queueDelayUs; stats.assembler = assembler.stats.copy() }
                    lastReport?.let {
                        stats.receiveRateBps = it.receiveRateBps
                        // Reports with nothing expected leave the loss figures untouched.
                        if (it.packetsExpected > 0) {
                            // Running loss totals and a smoothed loss fraction.
                            stats.packetsExpected += it.packetsExpected
                            stats.packetsLost += it.packetsExpected - it.packetsReceived
                            val window = (it.packetsExpected - it.packetsReceived).toDouble() / it.packetsExpected
                            // First window sets the fraction; after that it moves 10% toward each
                            // window, e.g. 0.02 then 0.12 gives 0.03.
                            stats.lossFraction = if (stats.lossFraction == 0.0) window
                                                 else stats.lossFraction + 0.1 * (window - stats.lossFraction)
                        }
                    }
                    synchronized(reliableLock) {
                        stats.reliableRetransmissions = reliableSend[Protocol.CH_CONTROL].retransmissions + reliableSend[Protocol.CH_INPUT].retransmissions
                    }
                }
            }
            else -> {}
        }
    }

    // ============================== Outbound helpers ==============================

    /** First MTU probe size above [limit], or 0 when there is none. */
    private fun nextMtuSizeAbove(limit: Int): Int =
        Protocol.MTU_PROBE_SIZES.firstOrNull { it > limit } ?: 0

    /** Path MTU discovery: probe the next size up (or re-verify a raised limit) with up to three
     *  probes, each waiting at least 200 ms or 1.5 RTT for its ack. */
    private fun runMtuTimers(nowUs: Long) {
        if (!config.mtuDiscovery) return
        val limit = datagramLimit.get()
        // Zero probe size means no round is running; a new one waits for mtuNextRoundUs.
        if (mtuProbeSize == 0) {
            if (nowUs < mtuNextRoundUs) return
            // After any raise, each new round first re-checks the current limit before looking
            // higher.
            mtuVerifying = limit > Protocol.MAX_DATAGRAM   // a raised limit is re-verified first
            mtuProbeSize = if (mtuVerifying) limit else nextMtuSizeAbove(limit)
            // Already at the top probe size: check again in 30 s.
            if (mtuProbeSize == 0) { mtuNextRoundUs = nowUs + 30_000_000L; return }
            mtuAttempts = 0; mtuLastProbeUs = 0
        }
        // Example: at 200 ms RTT each probe waits 300 ms; below about 133 ms the 200 ms floor
        // rules.
        val timeout = max(200_000L, rttUsAtomic.get() * 3 / 2)
        if (nowUs - mtuLastProbeUs < timeout) return
        if (mtuAttempts >= Protocol.MTU_PROBE_ATTEMPTS) {
            if (mtuVerifying) {
                // The raised limit no longer passes: fall back and search again.
                Log.w("stream: datagrams of $mtuProbeSize bytes no longer pass; back to 1200")
                // Falling back also starts probing the next size above 1200 immediately rather
                // than waiting a round.
                datagramLimit.set(Protocol.MAX_DATAGRAM); mtuVerifying = false
                mtuProbeSize = nextMtuSizeAbove(Protocol.MAX_DATAGRAM); mtuAttempts = 0
            } else {
                // This size doesn't pass; try again later.
                mtuProbeSize = 0
                // A failed size is retried after 30 s when the path is already raised, after 3 s
                // when still at 1200.
                mtuNextRoundUs = nowUs + (if (datagramLimit.get() > Protocol.MAX_DATAGRAM) Protocol.MTU_REPROBE_INTERVAL_MS else Protocol.MTU_RETRY_INTERVAL_MS) * 1000L
            }
            return
        }
        queueMtuProbe(mtuProbeSize, nowUs)
        mtuAttempts++; mtuLastProbeUs = nowUs
    }

    private fun queueMtuProbe(datagramSize: Int, nowUs: Long) {
        if (datagramSize < Protocol.MAX_DATAGRAM || datagramSize > Protocol.MAX_DATAGRAM_PROBED) return
        val pkt = OutPacket()
        // Plaintext budget for this size; e.g. 1400 gives 1371.
        val budget = datagramSize - 29
        val w = Writer(pkt.data, Protocol.HEADER_SIZE, budget)
        // Record header, u16 size and zero padding fill the datagram exactly.
        val bodyLength = datagramSize - 32
        w.beginRecord(Protocol.RK_MTU_PROBE, bodyLength)
        w.u16(datagramSize)
        val padStart = w.reserve(datagramSize - 34)
        if (padStart >= 0) pkt.data.fill(0, padStart, bodyLength + padStart - 2)
        // Probes that would not fill the target size exactly are not sent, since a short probe
        // would prove nothing.
        if (!w.ok || w.size != budget) return
        pkt.size = w.size; pkt.enqueuedUs = nowUs
        synchronized(queueLock) { urgentQueue.addLast(pkt); queueLock.notify() }
    }

    private fun onMtuAck(datagramSize: Int, nowUs: Long) {
        // Acks for sizes other than the one in flight, such as late acks from an earlier round,
        // are ignored.
        if (datagramSize != mtuProbeSize) return                // ack for another probe size
        if (mtuVerifying) {
            // Verification only: the limit stays.
            mtuVerifying = false
        } else if (datagramSize > datagramLimit.get()) {
            datagramLimit.set(datagramSize)
            Log.i("stream: path takes $datagramSize-byte datagrams")
        }
        val bigger = nextMtuSizeAbove(datagramLimit.get())
        // Moves straight on to the next size above the new limit; lastProbeUs 0 makes the first
        // probe go on the next pass.
        mtuProbeSize = bigger; mtuAttempts = 0; mtuLastProbeUs = 0
        if (bigger == 0) mtuNextRoundUs = nowUs + 30_000_000L
    }

    /** Send a Hello on every likely path: the direct candidates, plus each bound relay once its
     *  start delay has passed. Once the peer is known, only to the peer. */
    private fun queueHello(nowUs: Long) {
        val targets = ArrayList<InetSocketAddress>(config.peerCandidates)
        for (i in relays.indices) {
            val relay = relays[i]
            // Relays join only once bound and past their staggered start delay.
            if ((relay.bound || relay.paired) && nowUs - startedUs >= relayStartDelayUs(i))
                targets.add(relay.candidate.address)
        }
        // Once learned, the peer is the only Hello target, so other candidates stop receiving
        // them.
        synchronized(peerLock) { peer?.let { targets.clear(); targets.add(it) } }   // path pinned
        for (addr in targets) {
            val pkt = OutPacket()
            pkt.type = Protocol.PT_HANDSHAKE
            val w = Writer(pkt.data, Protocol.HEADER_SIZE, Protocol.MAX_PLAINTEXT)
            w.beginRecord(Protocol.RK_HELLO, 17)
            w.u32(Protocol.VERSION); w.u8(Protocol.ROLE_VIEWER); w.u32(config.connId); w.u64(nowUs)
            pkt.size = w.size; transmit(pkt, addr)
        }
    }

    companion object {
        /** This device's non-loopback, non-link-local addresses as "host:port" candidates. */
        fun localCandidates(port: Int): List<String> {
            val list = ArrayList<String>()
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return list
                for (ni in interfaces) {
                    if (!ni.isUp || ni.isLoopback) continue
                    for (address in ni.inetAddresses) {
                        if (address.isLoopbackAddress || address.isLinkLocalAddress) continue
                        if (address is Inet4Address) {
                            list.add("${address.hostAddress}:$port")
                        } else if (address is Inet6Address) {
                            // Any zone suffix is stripped, since it only means something on this
                            // device.
                            val host = address.hostAddress?.substringBefore('%') ?: continue
                            list.add("[$host]:$port")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("local candidates: ${e.message}")
            }
            return list
        }

        /** Parse "host", "host:port" or "[v6]:port"; null when it doesn't parse or resolve. */
        fun parseEndpoint(text: String, defaultPort: Int): InetSocketAddress? {
            return try {
                if (text.startsWith("[")) {
                    val close = text.indexOf(']')
                    if (close < 0) return null
                    val host = text.substring(1, close)
                    var port = defaultPort
                    // Text after "]" that isn't ":port" keeps the default port.
                    if (text.length > close + 1 && text[close + 1] == ':') port = text.substring(close + 2).toInt()
                    InetSocketAddress(InetAddress.getByName(host), port)
                } else if (text.count { it == ':' } == 1) {
                    val colon = text.indexOf(':')
                    InetSocketAddress(InetAddress.getByName(text.substring(0, colon)), text.substring(colon + 1).toInt())
                } else {
                    InetSocketAddress(InetAddress.getByName(text), defaultPort)
                }
            } catch (e: Exception) {
                null
            }
        }

        /** Every address [host] resolves to, with [port]; empty when it doesn't resolve. */
        fun resolve(host: String, port: Int): List<InetSocketAddress> {
            return try {
                InetAddress.getAllByName(host).map { InetSocketAddress(it, port) }
            } catch (e: Exception) {
                emptyList()
            }
        }

        /** Relay candidates for every resolved address of each relay with a valid 16-byte token. */
        fun relayCandidates(params: List<RelayParam>): List<RelayCandidate> {
            val list = ArrayList<RelayCandidate>()
            for (param in params) {
                val token = Hex.decode(param.tokenHex)
                if (token == null || token.size != Protocol.RELAY_TOKEN_SIZE) continue
                val colon = param.address.lastIndexOf(':')
                // Unbracketed text uses everything before the last colon as host; bracketed text
                // is unwrapped and anything after "]:" dropped.
                val host = if (colon > 0 && !param.address.startsWith("[")) param.address.substring(0, colon)
                           else param.address.trim('[', ']').substringBefore("]:")
                // Used when the address has no parsable port.
                var port = Protocol.DEFAULT_STREAM_PORT
                if (colon > 0) param.address.substring(colon + 1).toIntOrNull()?.let { port = it }
                // Each resolved address becomes its own candidate sharing the same token and name.
                for (address in resolve(host, port)) list.add(RelayCandidate(address, token, param.name))
            }
            return list
        }
    }
}
