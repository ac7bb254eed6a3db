package com.nordavex.rdpfido.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: each line goes to logcat and into a bounded list of recent lines that the log
 * screen shows, shares and clears.
 */
object Log {
    private const val TAG = "RdpFido"
    private const val MAX_LINES = 500

    private val recent = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun d(message: String) = add('D', message, null)
    fun i(message: String) = add('I', message, null)
    fun w(message: String, error: Throwable? = null) = add('W', message, error)
    fun e(message: String, error: Throwable? = null) = add('E', message, error)

    /** The recent lines, oldest first. */
    @Synchronized
    fun lines(): List<String> = recent.toList()

    @Synchronized
    fun clear() = recent.clear()

    private fun add(level: Char, message: String, error: Throwable?) {
        val text = if (error == null) message else "$message: ${error.javaClass.simpleName}: ${error.message}"
        when (level) {
            'D' -> android.util.Log.d(TAG, text, error)
            'I' -> android.util.Log.i(TAG, text, error)
            'W' -> android.util.Log.w(TAG, text, error)
            else -> android.util.Log.e(TAG, text, error)
        }
        synchronized(this) {
            recent.addLast("${time.format(Date())} $level $text")
            while (recent.size > MAX_LINES) recent.removeFirst()
        }
    }
}
