package com.nordavex.rdpfido.stream

// monotonic microseconds
fun nowUs(): Long = System.nanoTime() / 1000L
