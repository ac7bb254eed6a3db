/*
 * Holds one frame's retransmission request: the frame id and the shards to ask for again.
 */
package com.nordavex.rdpfido.stream

/**
 * Each shard entry packs the block index shifted left by 8 bits, OR'd with the shard index.
 */
class NackEntry(val frameId: Long) { val shards = ArrayList<Int>() }
