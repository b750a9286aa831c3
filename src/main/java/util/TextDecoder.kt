package util

/**
 * Hides the code's own strings from a reader. The decoder is not part of this source, so the
 * text is returned as it is given.
 */
object TextDecoder {
    @JvmStatic
    fun decode(text: String): String = text
}
