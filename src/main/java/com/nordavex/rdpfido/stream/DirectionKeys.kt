package com.nordavex.rdpfido.stream

/** Key and salt for one traffic direction. */
class DirectionKeys(val key: ByteArray, val salt: ByteArray)
