/*
 * Holds one Set-1 scancode and whether it needs the E0 prefix.
 */
package com.nordavex.rdpfido.viewer.input

class ScanKey(val scancode: Int, val extended: Boolean)
