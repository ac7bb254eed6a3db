package com.nordavex.rdpfido.core

/** Overwrites a secret once it is no longer needed. */
fun secureClear(data: ByteArray) = data.fill(0)

/** The low 32 bits of [value], big-endian. */
fun beU32Bytes(value: Long): ByteArray = byteArrayOf(
    (value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte(),
)
