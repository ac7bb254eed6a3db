package com.nordavex.rdpfido.viewer

/** Which video decoders this device has (per [VideoDecoder.caps]), 10-bit support, and which of
 *  them are hardware-accelerated. */
data class DecoderCaps(
    val h264: Boolean,
    val hevc: Boolean,
    val av1: Boolean,
    val hevc10: Boolean,
    val av110: Boolean,
    val hardwareH264: Boolean,
    val hardwareHevc: Boolean,
    val hardwareAv1: Boolean,
)
