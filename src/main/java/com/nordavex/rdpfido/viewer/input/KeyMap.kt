package com.nordavex.rdpfido.viewer.input

/** Android -> PS/2 Set-1 (scancode, extended=E0) translation. */
object KeyMap {
    /** keyCode -> scancode. */
    private val keys = HashMap<Int, ScanKey>().apply {
        // letters a-z
        putKey(29, 0x1E); putKey(30, 0x30); putKey(31, 0x2E); putKey(32, 0x20)
        putKey(33, 0x12); putKey(34, 0x21); putKey(35, 0x22); putKey(36, 0x23)
        putKey(37, 0x17); putKey(38, 0x24); putKey(39, 0x25); putKey(40, 0x26)
        putKey(41, 0x32); putKey(42, 0x31); putKey(43, 0x18); putKey(44, 0x19)
        putKey(45, 0x10); putKey(46, 0x13); putKey(47, 0x1F); putKey(48, 0x14)
        putKey(49, 0x16); putKey(50, 0x2F); putKey(51, 0x11); putKey(52, 0x2D)
        putKey(53, 0x15); putKey(54, 0x2C)
        // number row
        putKey(8, 0x02); putKey(9, 0x03); putKey(10, 0x04); putKey(11, 0x05); putKey(12, 0x06)
        putKey(13, 0x07); putKey(14, 0x08); putKey(15, 0x09); putKey(16, 0x0A); putKey(7, 0x0B)
        // enter/esc/backspace/tab/space and punctuation
        putKey(66, 0x1C); putKey(111, 0x01); putKey(67, 0x0E); putKey(61, 0x0F)
        putKey(62, 0x39); putKey(69, 0x0C); putKey(70, 0x0D); putKey(71, 0x1A)
        putKey(72, 0x1B); putKey(73, 0x2B); putKey(74, 0x27); putKey(75, 0x28); putKey(68, 0x29)
        putKey(55, 0x33); putKey(56, 0x34); putKey(76, 0x35)
        putKey(115, 0x3A)                                  // caps lock
        // function keys
        putKey(131, 0x3B); putKey(132, 0x3C); putKey(133, 0x3D); putKey(134, 0x3E)
        putKey(135, 0x3F); putKey(136, 0x40); putKey(137, 0x41); putKey(138, 0x42)
        putKey(139, 0x43); putKey(140, 0x44); putKey(141, 0x57); putKey(142, 0x58)
        // extended
        putKey(120, 0x37, extended = true)                 // print screen
        putKey(116, 0x46)                                  // scroll lock
        putKey(121, 0x46, extended = true)                 // pause
        putKey(124, 0x52, extended = true)                 // insert
        putKey(122, 0x47, extended = true)                 // home
        putKey(92, 0x49, extended = true)                  // page up
        putKey(112, 0x53, extended = true)                 // forward delete
        putKey(123, 0x4F, extended = true)                 // end
        putKey(93, 0x51, extended = true)                  // page down
        putKey(22, 0x4D, extended = true)                  // dpad right
        putKey(21, 0x4B, extended = true)                  // dpad left
        putKey(20, 0x50, extended = true)                  // dpad down
        putKey(19, 0x48, extended = true)                  // dpad up
        putKey(143, 0x45)                                  // num lock
        // Keypad slash shares 0x35 with the main slash key and differs only by the E0 flag; keypad
        // star is not extended.
        putKey(154, 0x35, extended = true)                 // keypad / 
        putKey(155, 0x37)                                  // keypad *
        putKey(156, 0x4A)                                  // keypad -
        putKey(157, 0x4E)                                  // keypad +
        putKey(160, 0x1C, extended = true)                 // keypad enter
        // Keypad digits and dot reuse the navigation scancodes without E0, so keypad 1 (0x4F)
        // differs from end only by the extended flag.
        putKey(145, 0x4F); putKey(146, 0x50); putKey(147, 0x51)
        putKey(148, 0x4B); putKey(149, 0x4C); putKey(150, 0x4D)
        putKey(151, 0x47); putKey(152, 0x48); putKey(153, 0x49)
        putKey(144, 0x52); putKey(158, 0x53)
        // Menu and the windows keys use 0x5B-0x5D, which only exist in the E0 range.
        putKey(82, 0x5D, extended = true)                  // menu -> application key
        putKey(113, 0x1D)                                  // left ctrl
        putKey(59, 0x2A)                                   // left shift
        putKey(57, 0x38)                                   // left alt
        putKey(117, 0x5B, extended = true)                 // left windows
        // Right ctrl and right alt share scancodes with the left keys and are told apart only by
        // E0; right shift has its own code, 0x36.
        putKey(114, 0x1D, extended = true)                 // right ctrl
        putKey(60, 0x36)                                   // right shift
        putKey(58, 0x38, extended = true)                  // right alt
        putKey(118, 0x5C, extended = true)                 // right windows
        // Media keys reuse letter scancodes under E0: mute is E0 0x20, while plain 0x20 is the
        // letter d.
        putKey(164, 0x20, extended = true)                 // mute
        putKey(25, 0x2E, extended = true)                  // volume down
        putKey(24, 0x30, extended = true)                  // volume up
        putKey(85, 0x22, extended = true)                  // media play/pause
    }

    /**
     * A later call with the same key code replaces the earlier entry.
     */
    private fun HashMap<Int, ScanKey>.putKey(keyCode: Int, scan: Int, extended: Boolean = false) {
        this[keyCode] = ScanKey(scan, extended)
    }

    /** Scancodes for printable characters (US layout). */
    private const val plain = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./"
    /**
     * Must stay index-aligned with plain and rowScancodes: the character at index i in either
     * string maps to rowScancodes[i], e.g. 'a' and 'A' both sit at index 26 and give 0x1E.
     */
    private const val shifted = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?"
    /**
     * One entry per character of plain (47 in all); a shorter array would throw on lookup for the
     * last characters.
     */
    private val rowScancodes = intArrayOf(
        0x29, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D,
        0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x2B,
        0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28,
        0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
    )

    /**
     * Returns null for key codes with no mapping, so callers must skip those keys.
     */
    fun forKeyCode(keyCode: Int): ScanKey? = keys[keyCode]

    class CharKey(val scancode: Int, val shift: Boolean)

    /**
     * Returns null for any character outside the US layout, including non-ASCII letters; the shift
     * flag tells the caller to wrap the key in a shift press.
     */
    fun forChar(c: Char): CharKey? {
        if (c == ' ') return CharKey(0x39, false)
        if (c == '\n') return CharKey(0x1C, false)
        if (c == '\t') return CharKey(0x0F, false)
        /**
         * plain is checked first, so a character in both strings would resolve to its unshifted
         * form.
         */
        val i = plain.indexOf(c)
        if (i >= 0) return CharKey(rowScancodes[i], false)
        val j = shifted.indexOf(c)
        if (j >= 0) return CharKey(rowScancodes[j], true)
        return null
    }

    /** Common scancodes. */
    const val SC_LSHIFT = 0x2A
    const val SC_LCTRL = 0x1D
    const val SC_LALT = 0x38
    const val SC_LWIN = 0x5B
    const val SC_ESC = 0x01
    const val SC_TAB = 0x0F
    const val SC_ENTER = 0x1C
    const val SC_BACKSPACE = 0x0E
    const val SC_DELETE = 0x53
    const val SC_SPACE = 0x39
}
