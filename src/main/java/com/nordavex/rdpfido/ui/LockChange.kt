package com.nordavex.rdpfido.ui

/** A kind of change made to the app lock. */
enum class LockChange { Password, Key, Remove }
