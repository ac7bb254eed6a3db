package com.nordavex.rdpfido.stream

/**
 * The audio blocks carried in audio frame records (after seq, capture time and codec id), both
 * ways. Every block starts with its channel count (u8); samples are interleaved by channel.
 *
 * - [Protocol.AUDIO_PCM16]: channels, then signed 16-bit little-endian samples.
 * - [Protocol.AUDIO_IMA_ADPCM]: channels, then per channel the coder state before the first
 *   nibble (i16 predictor, u8 step index), then 4-bit IMA ADPCM nibbles, low nibble first,
 *   interleaved like the samples (nibble k belongs to channel k % channels). A block carries its
 *   own starting state, so a lost block never spoils the next one.
 */
object AudioCodec {

    /** One decoded block: interleaved samples for [channels] channels. */
    class Pcm(val channels: Int, val samples: ShortArray)

    /** The encoder's running state, one predictor and step index per channel. */
    class AdpcmState(channels: Int) {
        val predictor = IntArray(channels)
        val index = IntArray(channels)
    }

    private val INDEX_TABLE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
    private val STEP_TABLE = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767,
    )

    /** Most channels a block may declare. */
    private const val MAX_CHANNELS = 8

    /** A PCM16 block, or null when its channel count or length doesn't add up. */
    fun decodePcm16(data: ByteArray, offset: Int, length: Int): Pcm? {
        if (length < 1) return null
        val channels = data[offset].toInt() and 0xFF
        val bytes = length - 1
        if (channels !in 1..MAX_CHANNELS || bytes % (2 * channels) != 0) return null
        val samples = ShortArray(bytes / 2)
        var p = offset + 1
        for (i in samples.indices) {
            samples[i] = ((data[p].toInt() and 0xFF) or (data[p + 1].toInt() shl 8)).toShort()
            p += 2
        }
        return Pcm(channels, samples)
    }

    /** An IMA ADPCM block, or null when its header or length doesn't add up. */
    fun decodeAdpcm(data: ByteArray, offset: Int, length: Int): Pcm? {
        if (length < 1) return null
        val channels = data[offset].toInt() and 0xFF
        if (channels !in 1..MAX_CHANNELS) return null
        val header = 1 + 3 * channels
        if (length < header) return null
        val predictor = IntArray(channels)
        val index = IntArray(channels)
        for (ch in 0 until channels) {
            val p = offset + 1 + 3 * ch
            predictor[ch] = ((data[p].toInt() and 0xFF) or (data[p + 1].toInt() shl 8)).toShort().toInt()
            index[ch] = data[p + 2].toInt() and 0xFF
            if (index[ch] > 88) return null
        }
        val nibbles = (length - header) * 2
        if (nibbles % channels != 0) return null
        val samples = ShortArray(nibbles)
        for (k in 0 until nibbles) {
            val b = data[offset + header + k / 2].toInt()
            val nibble = if (k % 2 == 0) b and 0x0F else (b shr 4) and 0x0F
            val ch = k % channels
            step(nibble, ch, predictor, index)
            samples[k] = predictor[ch].toShort()
        }
        return Pcm(channels, samples)
    }

    /** Encode [size] interleaved samples of [channels] channels into one IMA ADPCM block,
     *  carrying [state] over from the previous block. [size] must be an even multiple of
     *  [channels] so the nibbles fill whole bytes. */
    fun encodeAdpcm(pcm: ShortArray, size: Int, channels: Int, state: AdpcmState): ByteArray {
        val header = 1 + 3 * channels
        val out = ByteArray(header + size / 2)
        out[0] = channels.toByte()
        for (ch in 0 until channels) {
            val p = 1 + 3 * ch
            out[p] = state.predictor[ch].toByte()
            out[p + 1] = (state.predictor[ch] shr 8).toByte()
            out[p + 2] = state.index[ch].toByte()
        }
        for (k in 0 until size - size % 2) {
            val ch = k % channels
            // Quantise the difference to the predictor in steps of the current step size.
            var diff = pcm[k] - state.predictor[ch]
            var nibble = 0
            if (diff < 0) { nibble = 8; diff = -diff }
            var step = STEP_TABLE[state.index[ch]]
            if (diff >= step) { nibble = nibble or 4; diff -= step }
            step = step shr 1
            if (diff >= step) { nibble = nibble or 2; diff -= step }
            step = step shr 1
            if (diff >= step) nibble = nibble or 1
            // The encoder follows the decoder's own arithmetic so both predictors stay equal.
            step(nibble, ch, state.predictor, state.index)
            val at = header + k / 2
            out[at] = if (k % 2 == 0) nibble.toByte() else (out[at].toInt() or (nibble shl 4)).toByte()
        }
        return out
    }

    /** Apply one nibble to channel [ch]'s predictor and step index. */
    private fun step(nibble: Int, ch: Int, predictor: IntArray, index: IntArray) {
        val step = STEP_TABLE[index[ch]]
        var diff = step shr 3
        if (nibble and 4 != 0) diff += step
        if (nibble and 2 != 0) diff += step shr 1
        if (nibble and 1 != 0) diff += step shr 2
        val p = if (nibble and 8 != 0) predictor[ch] - diff else predictor[ch] + diff
        predictor[ch] = p.coerceIn(-32768, 32767)
        index[ch] = (index[ch] + INDEX_TABLE[nibble]).coerceIn(0, 88)
    }
}
