package com.nordavex.rdpfido.ui

/** A kind of change made to the app lock. */
private enum class LockChange { Password, Key, Remove }
