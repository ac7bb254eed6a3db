/*
 * Translates Android key codes and typed characters into PS/2 Set-1 scancodes, each with a flag
 * for the E0 (extended) prefix. Key codes go through forKeyCode, which reads a fixed map that is
 * filled once when the object initializes. Characters go through forChar, which finds the
 * character in one of two parallel strings and uses its position to index rowScancodes, returning
 * a scancode and a shift flag. Both lookups return null when there is no mapping, and nothing
 * changes after initialization.
 */
package com.nordavex.rdpfido.viewer.input

import android.view.KeyEvent.*

/** Android -> PS/2 Set-1 (scancode, extended=E0) translation. */
object KeyMap {
    /** keyCode -> scancode. */
    private val keys = HashMap<Int, ScanKey>().apply {
        // letters a-z
        putKey(KEYCODE_A, 0x1E); putKey(KEYCODE_B, 0x30); putKey(KEYCODE_C, 0x2E); putKey(KEYCODE_D, 0x20)
        putKey(KEYCODE_E, 0x12); putKey(KEYCODE_F, 0x21); putKey(KEYCODE_G, 0x22); putKey(KEYCODE_H, 0x23)
        putKey(KEYCODE_I, 0x17); putKey(KEYCODE_J, 0x24); putKey(KEYCODE_K, 0x25); putKey(KEYCODE_L, 0x26)
        putKey(KEYCODE_M, 0x32); putKey(KEYCODE_N, 0x31); putKey(KEYCODE_O, 0x18); putKey(KEYCODE_P, 0x19)
        putKey(KEYCODE_Q, 0x10); putKey(KEYCODE_R, 0x13); putKey(KEYCODE_S, 0x1F); putKey(KEYCODE_T, 0x14)
        putKey(KEYCODE_U, 0x16); putKey(KEYCODE_V, 0x2F); putKey(KEYCODE_W, 0x11); putKey(KEYCODE_X, 0x2D)
        putKey(KEYCODE_Y, 0x15); putKey(KEYCODE_Z, 0x2C)
        // number row
        putKey(KEYCODE_1, 0x02); putKey(KEYCODE_2, 0x03); putKey(KEYCODE_3, 0x04); putKey(KEYCODE_4, 0x05); putKey(KEYCODE_5, 0x06)
        putKey(KEYCODE_6, 0x07); putKey(KEYCODE_7, 0x08); putKey(KEYCODE_8, 0x09); putKey(KEYCODE_9, 0x0A); putKey(KEYCODE_0, 0x0B)
        // enter/esc/backspace/tab/space and punctuation
        putKey(KEYCODE_ENTER, 0x1C); putKey(KEYCODE_ESCAPE, 0x01); putKey(KEYCODE_DEL, 0x0E); putKey(KEYCODE_TAB, 0x0F)
        putKey(KEYCODE_SPACE, 0x39); putKey(KEYCODE_MINUS, 0x0C); putKey(KEYCODE_EQUALS, 0x0D); putKey(KEYCODE_LEFT_BRACKET, 0x1A)
        putKey(KEYCODE_RIGHT_BRACKET, 0x1B); putKey(KEYCODE_BACKSLASH, 0x2B); putKey(KEYCODE_SEMICOLON, 0x27); putKey(KEYCODE_APOSTROPHE, 0x28); putKey(KEYCODE_GRAVE, 0x29)
        putKey(KEYCODE_COMMA, 0x33); putKey(KEYCODE_PERIOD, 0x34); putKey(KEYCODE_SLASH, 0x35)
        putKey(KEYCODE_CAPS_LOCK, 0x3A)                     // caps lock
        // function keys
        putKey(KEYCODE_F1, 0x3B); putKey(KEYCODE_F2, 0x3C); putKey(KEYCODE_F3, 0x3D); putKey(KEYCODE_F4, 0x3E)
        putKey(KEYCODE_F5, 0x3F); putKey(KEYCODE_F6, 0x40); putKey(KEYCODE_F7, 0x41); putKey(KEYCODE_F8, 0x42)
        // F11 and F12 are 0x57 and 0x58; they do not continue the run that ends with F10 at 0x44.
        putKey(KEYCODE_F9, 0x43); putKey(KEYCODE_F10, 0x44); putKey(KEYCODE_F11, 0x57); putKey(KEYCODE_F12, 0x58)
        // extended
        putKey(KEYCODE_SYSRQ, 0x37, extended = true)        // print screen
        // Scroll lock and pause both use 0x46, so only the extended flag tells them apart.
        putKey(KEYCODE_SCROLL_LOCK, 0x46)                   // scroll lock
        putKey(KEYCODE_BREAK, 0x46, extended = true)        // pause
        putKey(KEYCODE_INSERT, 0x52, extended = true)       // insert
        putKey(KEYCODE_MOVE_HOME, 0x47, extended = true)    // home
        putKey(KEYCODE_PAGE_UP, 0x49, extended = true)      // page up
        putKey(KEYCODE_FORWARD_DEL, 0x53, extended = true)  // forward delete
        putKey(KEYCODE_MOVE_END, 0x4F, extended = true)     // end
        putKey(KEYCODE_PAGE_DOWN, 0x51, extended = true)    // page down
        putKey(KEYCODE_DPAD_RIGHT, 0x4D, extended = true)   // dpad right
        putKey(KEYCODE_DPAD_LEFT, 0x4B, extended = true)    // dpad left
        putKey(KEYCODE_DPAD_DOWN, 0x50, extended = true)    // dpad down
        putKey(KEYCODE_DPAD_UP, 0x48, extended = true)      // dpad up
        putKey(KEYCODE_NUM_LOCK, 0x45)                      // num lock
        putKey(KEYCODE_NUMPAD_DIVIDE, 0x35, extended = true) // keypad /
        // Keypad * uses 0x37 without the extended flag, while print screen uses 0x37 with it.
        putKey(KEYCODE_NUMPAD_MULTIPLY, 0x37)               // keypad *
        putKey(KEYCODE_NUMPAD_SUBTRACT, 0x4A)               // keypad -
        putKey(KEYCODE_NUMPAD_ADD, 0x4E)                    // keypad +
        putKey(KEYCODE_NUMPAD_ENTER, 0x1C, extended = true) // keypad enter
        // Numpad digits reuse the navigation scancodes without the extended flag; for example,
        // NUMPAD_8 is 0x48, the same code as DPAD_UP, which is extended.
        putKey(KEYCODE_NUMPAD_1, 0x4F); putKey(KEYCODE_NUMPAD_2, 0x50); putKey(KEYCODE_NUMPAD_3, 0x51)
        putKey(KEYCODE_NUMPAD_4, 0x4B); putKey(KEYCODE_NUMPAD_5, 0x4C); putKey(KEYCODE_NUMPAD_6, 0x4D)
        putKey(KEYCODE_NUMPAD_7, 0x47); putKey(KEYCODE_NUMPAD_8, 0x48); putKey(KEYCODE_NUMPAD_9, 0x49)
        putKey(KEYCODE_NUMPAD_0, 0x52); putKey(KEYCODE_NUMPAD_DOT, 0x53)
        putKey(KEYCODE_MENU, 0x5D, extended = true)         // menu -> application key
        putKey(KEYCODE_CTRL_LEFT, 0x1D)                     // left ctrl
        putKey(KEYCODE_SHIFT_LEFT, 0x2A)                    // left shift
        putKey(KEYCODE_ALT_LEFT, 0x38)                      // left alt
        putKey(KEYCODE_META_LEFT, 0x5B, extended = true)    // left windows
        // The right-hand ctrl and alt keys reuse the left-hand codes 0x1D and 0x38 and differ only
        // by the extended flag; right shift instead has its own code, 0x36.
        putKey(KEYCODE_CTRL_RIGHT, 0x1D, extended = true)   // right ctrl
        putKey(KEYCODE_SHIFT_RIGHT, 0x36)                   // right shift
        putKey(KEYCODE_ALT_RIGHT, 0x38, extended = true)    // right alt
        putKey(KEYCODE_META_RIGHT, 0x5C, extended = true)   // right windows
        // Media keys reuse letter scancodes (mute is 0x20, the same as D), so the extended flag is
        // what keeps them from being sent as letters.
        putKey(KEYCODE_VOLUME_MUTE, 0x20, extended = true)  // mute
        putKey(KEYCODE_VOLUME_DOWN, 0x2E, extended = true)  // volume down
        putKey(KEYCODE_VOLUME_UP, 0x30, extended = true)    // volume up
        putKey(KEYCODE_MEDIA_PLAY_PAUSE, 0x22, extended = true) // media play/pause
    }

    // Writing the same keyCode again replaces the earlier entry, and no keyCode appears twice in
    // the table above.
    private fun HashMap<Int, ScanKey>.putKey(keyCode: Int, scan: Int, extended: Boolean = false) {
        this[keyCode] = ScanKey(scan, extended)
    }

    /** Scancodes for printable characters (US layout). */
    private const val plain = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./"
    // plain, shifted and rowScancodes must keep the same length and order. For example, 'q' is at
    // index 13 in plain and rowScancodes[13] is 0x10; 'Q' is at index 13 in shifted and gives 0x10
    // with shift set.
    private const val shifted = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?"
    // There are 47 entries, in rows of 13, 13, 11 and 10 that follow the plain string.
    private val rowScancodes = intArrayOf(
        0x29, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D,
        0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x2B,
        0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28,
        0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
    )

    fun forKeyCode(keyCode: Int): ScanKey? = keys[keyCode]

    // CharKey has no extended flag because every code in rowScancodes is a non-extended key; shift
    // = true means the character needs shift held.
    class CharKey(val scancode: Int, val shift: Boolean)

    fun forChar(c: Char): CharKey? {
        /**
         * Space, newline and tab are not in either string, so they are handled before the lookups.
         */
        if (c == ' ') return CharKey(SC_SPACE, false)
        if (c == '\n') return CharKey(SC_ENTER, false)
        if (c == '\t') return CharKey(SC_TAB, false)
        /**
         * No character appears in both strings, so checking plain first affects only speed;
         * anything in neither string, including non-US characters, returns null.
         */
        val i = plain.indexOf(c)
        if (i >= 0) return CharKey(rowScancodes[i], false)
        val j = shifted.indexOf(c)
        if (j >= 0) return CharKey(rowScancodes[j], true)
        return null
    }

    /** Common scancodes. */
    const val SC_LSHIFT = 0x2A
    // These are bare scancodes with no extended flag, even though the keys table registers 0x5B
    // and 0x53 as extended.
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
