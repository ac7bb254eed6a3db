// Stand-in for the machine's streaming host (the real one captures and encodes the desktop and
// cannot be had here): a plain UDP host on 127.0.0.1 speaking the app's stream/ protocol with the
// keys of the streams the stand-in gate opened (same ECDH secret and ticket, so both ends derive
// the same keys). It answers Hello, acknowledges and answers reliable messages, sends the stream
// config (and the extended one), synthetic H.264 frames as FEC-coded shards (a keyframe first and
// every [gop] frames), PCM audio frames and pongs, and logs the messages it receives.
package stubs.stream

import com.nordavex.rdpfido.stream.ByteWriter
import com.nordavex.rdpfido.stream.Fec
import com.nordavex.rdpfido.stream.PacketCipher
import com.nordavex.rdpfido.stream.PacketHeader
import com.nordavex.rdpfido.stream.Protocol
import com.nordavex.rdpfido.stream.Reader
import com.nordavex.rdpfido.stream.ReliableReceiver
import com.nordavex.rdpfido.stream.ReliableSender
import com.nordavex.rdpfido.stream.ReplayWindow
import com.nordavex.rdpfido.stream.SessionKeys
import com.nordavex.rdpfido.stream.StreamCrypto
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import stubs.gate.GateServer

/**
 * The stand-in host, bound to [port] on 127.0.0.1 (0: any free port); [start] starts its thread,
 * [attach] hands the port to a gate and takes every stream the gate opens. Video and audio go out [fps]
 * times a second once the viewer has sent its viewer info.
 */
class StreamHost(port: Int = 0, val fps: Int = 10, val gop: Int = 10) {
    /** One stream the gate opened: its keys, the viewer's address and the channel state. */
    class Stream(val connId: Long, keys: SessionKeys, val audio: Boolean) {
        internal val seal = PacketCipher(keys.hostToViewer)
        internal val open = PacketCipher(keys.viewerToHost)
        internal val replay = ReplayWindow()
        internal var packetNumber = 1L
        internal val sender = ReliableSender()
        internal val receivers = Array(Protocol.CH_COUNT) { ReliableReceiver() }
        internal val parts = Array(Protocol.CH_COUNT) { ByteArrayOutputStream() }
        internal var nextFrameUs = 0L
        internal var keyframeWanted = true
        internal var inputMark = 0
        @Volatile var peer: InetSocketAddress? = null
        @Volatile var streaming = false
        @Volatile var closed = false

        /** Every whole message received on a reliable channel: channel and bytes. */
        val received = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
        /** The access units sent, in frame id order. */
        val frames = CopyOnWriteArrayList<ByteArray>()
        /** The PCM blocks sent (channel count, then 16-bit little-endian samples). */
        val audioBlocks = CopyOnWriteArrayList<ByteArray>()
    }

    val streams = ConcurrentHashMap<Long, Stream>()
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    private var thread: Thread? = null
    @Volatile private var running = false

    val port: Int get() = socket.localPort

    fun start(): StreamHost {
        socket.soTimeout = 5
        running = true
        thread = Thread({ loop() }, "stream-host").apply { isDaemon = true; start() }
        say("stand-in stream host on udp://127.0.0.1:$port, $fps fps")
        return this
    }

    /** Announces this host at [gate] and takes every stream the gate opens. */
    fun attach(gate: GateServer): StreamHost {
        gate.streamPort = port
        gate.onStreamOpened = { accept(it) }
        return this
    }

    fun accept(o: GateServer.OpenedStream) {
        val keys = StreamCrypto.deriveSessionKeys(o.sharedSecret, o.ticket, o.hostPublic, o.viewerPublic)
        streams[o.connId] = Stream(o.connId, keys, o.request["audio"] != false)
        say("stream %08X expected".format(o.connId))
    }

    fun stop() {
        running = false
        socket.close()
        thread?.join(2000)
    }

    /** Puts [text] on the viewer's clipboard (reliable channel 0). */
    fun sendClipboard(s: Stream, text: String) = synchronized(this) {
        sendMessage(s, ByteWriter().apply { u8(Protocol.MSG_CLIPBOARD_TEXT); str(text) }.toByteArray())
    }

    private fun say(line: String) = println("stream-host: $line")

    // -- receiving --------------------------------------------------------------

    private fun loop() {
        val buf = ByteArray(2048)
        val dgram = DatagramPacket(buf, buf.size)
        while (running) {
            val n = try {
                dgram.setData(buf, 0, buf.size); socket.receive(dgram); dgram.length
            } catch (_: SocketTimeoutException) { 0 } catch (e: Exception) { if (running) say("socket: $e"); break }
            synchronized(this) {
                if (n > 0) datagram(buf, n, dgram.socketAddress as InetSocketAddress)
                val now = nowUs()
                for (s in streams.values) if (!s.closed && s.peer != null) tick(s, now)
            }
        }
    }

    private fun datagram(data: ByteArray, length: Int, from: InetSocketAddress) {
        val h = PacketHeader()
        if (!PacketHeader.read(data, length, h)) return
        val s = streams[h.connId] ?: return
        if (!s.replay.fresh(h.packetNumber)) return
        val size = s.open.open(data, length)
        if (size < 0) { say("stream %08X: a datagram failed authentication".format(s.connId)); return }
        s.replay.record(h.packetNumber)
        val r = Reader(data, Protocol.HEADER_SIZE, Protocol.HEADER_SIZE + size)
        while (r.remaining > 0) {
            val kind = r.u8()
            val len = r.varint().toInt()
            val at = r.view(len)
            if (at < 0) return
            record(s, kind, Reader(data, at, at + len), from)
        }
        for (ch in 0 until Protocol.CH_COUNT) {
            val rx = s.receivers[ch]
            if (!rx.ackPending) continue
            send(s, Protocol.PT_DATA, rec(Protocol.RK_ACK) { u8(ch); u32(rx.cumulative); u32(rx.sackBits()) })
            rx.ackSent()
        }
    }

    private fun record(s: Stream, kind: Int, b: Reader, from: InetSocketAddress) {
        when (kind) {
            Protocol.RK_HELLO -> {
                val version = b.u32(); val role = b.u8(); val connId = b.u32(); val echo = b.u64()
                if (!b.ok || version != Protocol.VERSION || role != Protocol.ROLE_VIEWER || connId != s.connId) return
                if (s.peer == null) say("stream %08X: hello from viewer at $from".format(s.connId))
                s.peer = from
                send(s, Protocol.PT_HANDSHAKE, rec(Protocol.RK_HELLO_ACK) {
                    u32(Protocol.VERSION); u8(Protocol.ROLE_HOST); u32(s.connId); u64(echo)
                })
            }
            Protocol.RK_PING -> {
                val id = b.u32(); val sent = b.u64()
                if (b.ok) send(s, Protocol.PT_DATA, rec(Protocol.RK_PONG) { u32(id); u64(sent) })
            }
            Protocol.RK_RELIABLE -> {
                val ch = b.u8(); val seq = b.u32(); val chunk = b.bytes(b.remaining)
                if (!b.ok || ch >= Protocol.CH_COUNT || chunk.isEmpty()) return
                val whole = ArrayList<ByteArray>()
                s.receivers[ch].onMessage(seq, chunk) { piece ->
                    s.parts[ch].write(piece, 1, piece.size - 1)
                    if (piece[0].toInt() and 1 == 0) { whole.add(s.parts[ch].toByteArray()); s.parts[ch].reset() }
                }
                for (m in whole) message(s, ch, m)
            }
            Protocol.RK_ACK -> {
                val ch = b.u8(); val cumulative = b.u32(); val sack = b.u32()
                if (b.ok && ch == Protocol.CH_CONTROL) s.sender.onAck(cumulative, sack)
            }
            Protocol.RK_MTU_PROBE -> {
                val size = b.u16()
                if (b.ok) send(s, Protocol.PT_DATA, rec(Protocol.RK_MTU_ACK) { u16(size) })
            }
            Protocol.RK_CLOSE -> {
                // The viewer sends its Close more than once; the first one ends the stream.
                if (!s.closed) say("stream %08X: closed by the viewer (reason ${b.u8()})".format(s.connId))
                s.closed = true; s.streaming = false
            }
        }
    }

    /** Logs a whole reliable message and answers the control messages that want an answer. */
    private fun message(s: Stream, ch: Int, m: ByteArray) {
        s.received.add(ch to m)
        val r = Reader(m, 1)
        val text = when (m[0].toInt() and 0xFF) {
            Protocol.MSG_KEY -> "key 0x%02X ".format(r.u16()) + r.u8().let {
                (if (it and Protocol.KEY_DOWN != 0) "down" else "up") + (if (it and Protocol.KEY_EXTENDED != 0) " extended" else "")
            }
            Protocol.MSG_MOUSE_MOVE -> "mouse move ${r.i16()},${r.i16()}"
            Protocol.MSG_MOUSE_ABSOLUTE -> "mouse absolute ${r.u16()},${r.u16()} (of 65535)"
            Protocol.MSG_MOUSE_BUTTON -> "mouse button ${r.u8()} ${if (r.u8() != 0) "down" else "up"}"
            Protocol.MSG_MOUSE_WHEEL -> "mouse wheel ${r.i16()}${if (r.u8() != 0) " horizontal" else ""}"
            Protocol.MSG_GAMEPAD -> "gamepad ${r.u8()}: buttons " + "0x%04X".format(r.u16()) +
                " triggers ${r.u8()},${r.u8()} sticks ${r.i16()},${r.i16()} ${r.i16()},${r.i16()}"
            Protocol.MSG_GAMEPAD_REMOVED -> "gamepad ${r.u8()} removed"
            Protocol.MSG_RELEASE_ALL -> "release all"
            Protocol.MSG_INPUT_MARK -> r.u16().let { s.inputMark = it; "input mark $it" }
            Protocol.MSG_VIEWER_INFO -> "viewer info ${r.u16()}x${r.u16()} @ ${r.u16()} Hz, codecs 0x%X".format(r.u8())
            Protocol.MSG_VIEWER_INFO_EX -> "viewer info ex: flags 0x%X".format(r.u16()) + ", refresh ${r.u32()} mHz"
            Protocol.MSG_SET_QUALITY -> "quality: bias ${r.u8()}, auto ${r.u8()}, max fps ${r.u16()}"
            Protocol.MSG_REQUEST_KEYFRAME -> "keyframe requested".also { s.keyframeWanted = true }
            Protocol.MSG_VIEWER_STATS -> "viewer stats: decode ${r.u32()} us"
            Protocol.MSG_VIEWER_STATS_EX -> "viewer stats ex"
            Protocol.MSG_FIT_DISPLAY -> "fit display ${r.u16()}x${r.u16()} ${r.u8()}"
            Protocol.MSG_SEND_SAS -> "ctrl+alt+del"
            Protocol.MSG_CLIPBOARD_TEXT -> "clipboard from the viewer: ${r.str(524288)}"
            else -> "message type ${m[0].toInt() and 0xFF}, ${m.size} bytes"
        }
        say("stream %08X ch $ch: $text${if (!r.ok) " (short)" else ""}".format(s.connId))
        if (m[0].toInt() and 0xFF == Protocol.MSG_VIEWER_INFO && !s.streaming) {
            sendMessage(s, ByteWriter().apply {
                u8(Protocol.MSG_STREAM_CONFIG); u8(Protocol.CODEC_H264)
                u16(WIDTH); u16(HEIGHT); u16(fps); u16(1920); u16(1080)
                u8(50); u8(1); u8(0); str(ENCODER)
            }.toByteArray())
            sendMessage(s, ByteWriter().apply {
                u8(Protocol.MSG_STREAM_CONFIG_EX); u8(Protocol.CODEC_H264); u8(0); u32(fps * 1000L)
                u8(Protocol.AUDIO_PCM16); u8(0); u16(Protocol.MAX_DATAGRAM); u16(0)
            }.toByteArray())
            s.streaming = true
        }
    }

    // -- sending ----------------------------------------------------------------

    /** Frames and audio when due, and reliable messages new or past their RTO. */
    private fun tick(s: Stream, now: Long) {
        s.sender.collectDue(now, RTO_US) { seq, chunk ->
            send(s, Protocol.PT_DATA, rec(Protocol.RK_RELIABLE) { u8(Protocol.CH_CONTROL); u32(seq); bytes(chunk) })
            true
        }
        if (!s.streaming || now < s.nextFrameUs) return
        s.nextFrameUs = now + 1_000_000L / fps
        val id = s.frames.size.toLong()
        val key = s.keyframeWanted || id % gop == 0L
        s.keyframeWanted = false
        val unit = accessUnit(id, key)
        s.frames.add(unit)
        shards(s, id, key, unit, now)
        if (s.audio) {
            val block = pcm(s.audioBlocks.size)
            s.audioBlocks.add(block)
            send(s, Protocol.PT_DATA, rec(Protocol.RK_AUDIO_FRAME) {
                u32(s.audioBlocks.size - 1L); u64(now); u8(Protocol.AUDIO_PCM16); bytes(block)
            })
        }
    }

    /** One block of data shards (each [Protocol.MAX_SHARD_PAYLOAD] at most) plus one parity shard. */
    private fun shards(s: Stream, id: Long, key: Boolean, unit: ByteArray, now: Long) {
        val count = (unit.size + Protocol.MAX_SHARD_PAYLOAD - 1) / Protocol.MAX_SHARD_PAYLOAD
        val shardBytes = (unit.size + count - 1) / count
        val data = Array(count) { unit.copyOfRange(it * shardBytes, minOf(unit.size, (it + 1) * shardBytes)).copyOf(shardBytes) }
        val parity = arrayOf(ByteArray(shardBytes))
        Fec.encode(data, count, parity, 1, shardBytes)
        (data + parity).forEachIndexed { i, payload ->
            send(s, Protocol.PT_DATA, rec(Protocol.RK_VIDEO_SHARD) {
                u32(id); u8(if (key) Protocol.SHARD_KEYFRAME else 0); u8(Protocol.CODEC_H264)
                u8(0); u8(1); u8(i); u8(count); u8(1); u8(0)
                u32(unit.size.toLong()); u32(unit.size.toLong()); u16(shardBytes)
                u32(now and 0xFFFFFFFFL); u64(now); u16(100); u16(s.inputMark)
                bytes(payload)
            })
        }
        s.inputMark = 0
    }

    private fun sendMessage(s: Stream, m: ByteArray) {
        s.sender.push(byteArrayOf(0) + m)
    }

    private fun rec(kind: Int, body: ByteWriter.() -> Unit): ByteArray {
        val b = ByteWriter().apply(body).toByteArray()
        return ByteWriter().apply { u8(kind); varint(b.size.toLong()); bytes(b) }.toByteArray()
    }

    private fun send(s: Stream, type: Int, plaintext: ByteArray) {
        val to = s.peer ?: return
        val buf = ByteArray(Protocol.HEADER_SIZE + plaintext.size + Protocol.TAG_SIZE)
        PacketHeader.write(buf, PacketHeader(type, s.connId, s.packetNumber++))
        plaintext.copyInto(buf, Protocol.HEADER_SIZE)
        val n = s.seal.seal(buf, plaintext.size, buf.size)
        if (n > 0) try { socket.send(DatagramPacket(buf, n, to)) } catch (e: Exception) { say("send: $e") }
    }

    companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val ENCODER = "stand-in (synthetic H.264)"
        private const val RTO_US = 100_000L

        private fun nowUs() = System.nanoTime() / 1000

        /**
         * A synthetic Annex-B access unit: a keyframe is SPS, PPS and an IDR slice, any other
         * frame one non-IDR slice; the slice bytes carry the frame id and are never zero, so no
         * start code appears inside.
         */
        fun accessUnit(id: Long, key: Boolean): ByteArray {
            val sc = byteArrayOf(0, 0, 0, 1)
            // The slice bytes are a counting pattern, not coded picture data like the real host's
            // encoder output; only the Annex-B framing matches it.
            val slice = ByteArray(if (key) 3000 else 600) { (1 + (id + it) % 255).toByte() }
            return if (key) {
                sc + byteArrayOf(0x67, 0x42, 0x00, 0x1F, 0x96.toByte(), 0x54, 0x05, 0x01, 0xE8.toByte()) +
                    sc + byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte()) + sc + byteArrayOf(0x65) + slice
            } else sc + byteArrayOf(0x41) + slice
        }

        /** 5 ms of a 440 Hz tone, 48 kHz stereo PCM16, as the audio block the app decodes. */
        fun pcm(n: Int): ByteArray = ByteWriter().apply {
            u8(2)
            for (i in 0 until 240) {
                val v = (8000 * sin(2 * Math.PI * 440 * (n * 240 + i) / 48000.0)).toInt()
                i16(v); i16(v)
            }
        }.toByteArray()
    }
}
