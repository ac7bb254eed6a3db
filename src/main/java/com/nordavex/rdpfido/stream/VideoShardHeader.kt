/*
 * Holds the parsed header of one video shard: a frame is split into blocks, each block into data
 * shards plus parity shards. read fills a reusable instance from a Reader and rejects any header
 * whose counts or sizes break those nesting limits.
 */
package com.nordavex.rdpfido.stream

class VideoShardHeader {
    var frameId = 0L
    var flags = 0
    var codec = Protocol.CODEC_H264
    var blockIndex = 0
    var blockCount = 0
    var shardIndex = 0
    var dataShards = 0
    var parityShards = 0
    var format = 0
    var frameBytes = 0L
    var blockBytes = 0L
    var shardBytes = 0
    var sendTimeUs = 0L
    var captureTimeUs = 0L
    var encodeUsDiv10 = 0
    var inputMark = 0

    companion object {
        // parse + bounds-check a shard header
        fun read(r: Reader, out: VideoShardHeader): Boolean {
            out.frameId = r.u32()
            out.flags = r.u8()
            // The codec goes into a local and is stored only after it passes the codec check.
            val codec = r.u8()
            out.blockIndex = r.u8()
            out.blockCount = r.u8()
            out.shardIndex = r.u8()
            out.dataShards = r.u8()
            out.parityShards = r.u8()
            out.format = r.u8()
            out.frameBytes = r.u32()
            out.blockBytes = r.u32()
            out.shardBytes = r.u16()
            out.sendTimeUs = r.u32()
            out.captureTimeUs = r.u64()
            out.encodeUsDiv10 = r.u16()
            out.inputMark = r.u16()
            // Reader reports a short body through ok, so one check after all reads covers every
            // field.
            if (!r.ok) return false
            if (codec != Protocol.CODEC_H264 && codec != Protocol.CODEC_HEVC &&
                codec != Protocol.CODEC_AV1
            ) return false
            out.codec = codec
            if (out.dataShards == 0 || out.dataShards > Protocol.MAX_DATA_SHARDS_PER_BLOCK)
                return false
            if (out.parityShards > Protocol.MAX_PARITY_SHARDS_PER_BLOCK) return false
            // Shard indices count data shards, then parity: 10 data plus 2 parity allow 0 through
            // 11.
            if (out.shardIndex >= out.dataShards + out.parityShards) return false
            if (out.blockCount == 0 || out.blockCount > Protocol.MAX_BLOCKS_PER_FRAME)
                return false
            if (out.blockIndex >= out.blockCount) return false
            if (out.shardBytes == 0 || out.shardBytes > Protocol.MAX_SHARD_PAYLOAD_PROBED)
                return false
            // A block can't exceed what its data shards carry: 4 data shards of 1000 bytes cap it
            // at 4000.
            if (out.blockBytes == 0L ||
                out.blockBytes > out.shardBytes.toLong() * out.dataShards.toLong()
            ) return false
            if (out.frameBytes < out.blockBytes) return false
            return true
        }
    }
}
