package com.nordavex.rdpfido.ui

import java.util.concurrent.CountDownLatch

/** A certificate prompt; [accepted] is filled when the user decides. */
class CertRequest(val message: String, val thumbprint: String, val latch: CountDownLatch) {
    /**
     * Written by the thread making the decision and read by the thread waiting on latch.
     */
    @Volatile var accepted = false
}
