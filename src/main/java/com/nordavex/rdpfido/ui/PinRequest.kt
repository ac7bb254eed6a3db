/*
 * Holds an optional attempt count, a latch and a nullable answer string.
 */
package com.nordavex.rdpfido.ui

import java.util.concurrent.CountDownLatch

class PinRequest(val attemptsLeft: Int?, val latch: CountDownLatch) {
    /**
     * Volatile, so a value written on one thread is seen by others.
     */
    @Volatile var answer: String? = null
}
