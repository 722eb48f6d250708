/*
 * Turns maps into JSON text and parses JSON text back into maps, lists, strings, booleans, Long,
 * Double and null. Encoding recurses through write, and quote escapes strings and keys. Parsing
 * runs a Reader that keeps one forward-moving cursor into the text and dispatches on the next
 * non-blank character. Any malformed input raises IllegalArgumentException, which parseObject
 * turns into null. Member order is kept both ways: encoding follows the map's iteration order, and
 * parsing fills a LinkedHashMap.
 */
package app.solderex.core

/**
 * The JSON the session boundary speaks: objects of strings, booleans, numbers, null, arrays and
 * nested objects. Whole numbers read back as Long, others as Double.
 */
object Json {
    fun encode(map: Map<String, Any?>): String = StringBuilder().also { write(it, map) }.toString()

    /** The members of [text] when it is exactly one JSON object, else null. */
    fun parseObject(text: String?): Map<String, Any?>? =
        try {
            // A null text makes parseObject return null without building a Reader.
            val reader = Reader(text ?: return null)
            val value = reader.value()
            // end accepts only whitespace after the first value, so "{} x" or two objects back to
            // back end as null.
            reader.end()
            // A valid top-level array, string, number or literal is not an object, and the safe
            // cast turns it into null.
            @Suppress("UNCHECKED_CAST")
            value as? Map<String, Any?>
        } catch (_: IllegalArgumentException) {
            null
        }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> {
                // NaN and the infinities have no JSON form. A non-finite Float or Double makes
                // encode throw IllegalArgumentException.
                require(value.toDouble().isFinite()) { "not finite" }
                out.append(value)
            }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, member) ->
                    if (index > 0) out.append(',')
                    // Keys must be strings; a map with any other key type fails this cast.
                    quote(out, key as String)
                    out.append(':')
                    write(out, member)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, member ->
                    if (index > 0) out.append(',')
                    write(out, member)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("not JSON")
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' || c == '\u2028' || c == '\u2029' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    /**
     * A recursive-descent parser over one string, with at indexing the next unread character. Each
     * parsing step skips leading whitespace itself through peek or expect.
     */
    private class Reader(private val text: String) {
        private var at = 0

        private fun skip() {
            // Only space, tab, carriage return and newline are skipped.
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        private fun expect(c: Char) {
            skip()
            require(at < text.length && text[at] == c) { "expected $c" }
            at++
        }

        private fun peek(): Char {
            skip()
            require(at < text.length) { "end of text" }
            return text[at]
        }

        fun end() {
            skip()
            require(at == text.length) { "trailing text" }
        }

        /**
         * Picks the parser from the first non-blank character. A minus sign or a digit goes to
         * number; any other unexpected character throws.
         */
        fun value(): Any? = when (val c = peek()) {
            '{' -> members()
            '[' -> elements()
            '"' -> string()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> if (c == '-' || c in '0'..'9') number() else throw IllegalArgumentException("unexpected $c")
        }

        private fun word(word: String, value: Any?): Any? {
            // The whole literal must sit at the cursor, so "tru" throws. What follows is not
            // checked here: "truex" fails later, at end or at the separator check.
            require(text.startsWith(word, at)) { "bad literal" }
            at += word.length
            return value
        }

        private fun members(): Map<String, Any?> {
            expect('{')
            val members = LinkedHashMap<String, Any?>()
            // An empty object closes at once. Otherwise a key must follow, so a trailing comma as
            // in {"a":1,} fails at the key check.
            if (peek() == '}') return members.also { at++ }
            while (true) {
                require(peek() == '"') { "expected key" }
                val key = string()
                expect(':')
                // A repeated key keeps its last value because the assignment overwrites;
                // {"a":1,"a":2} reads as a=2.
                members[key] = value()
                // After a member, a comma continues the loop; anything else must be the closing
                // brace.
                if (peek() == ',') at++ else return members.also { expect('}') }
            }
        }

        private fun elements(): List<Any?> {
            expect('[')
            val elements = ArrayList<Any?>()
            // An empty array closes at once. In [1,] the value after the comma meets ']' and
            // throws.
            if (peek() == ']') return elements.also { at++ }
            while (true) {
                elements.add(value())
                if (peek() == ',') at++ else return elements.also { expect(']') }
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(at < text.length) { "unterminated string" }
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    // Raw control characters inside a string are rejected; they must arrive
                    // escaped.
                    c < ' ' -> throw IllegalArgumentException("control character")
                    c != '\\' -> out.append(c)
                    else -> {
                        require(at < text.length) { "unterminated escape" }
                        when (val e = text[at++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                require(at + 4 <= text.length) { "short escape" }
                                // Four hex digits become one UTF-16 char; for example 00e9 gives
                                // é. A character outside the Basic Multilingual Plane arrives as
                                // two escapes, appended one after the other.
                                out.append(text.substring(at, at + 4).toInt(16).toChar())
                                at += 4
                            }
                            else -> throw IllegalArgumentException("bad escape")
                        }
                    }
                }
            }
        }

        private fun number(): Any {
            // find may match later in the text, so takeIf keeps only a match that starts exactly
            // at the cursor.
            val match = NUMBER.find(text, at)?.takeIf { it.range.first == at }
                ?: throw IllegalArgumentException("bad number")
            at = match.range.last + 1
            val literal = match.value
            // Group 1 is the fraction and group 2 the exponent, and only a literal with neither
            // can be a Long. So 42 is a Long, while 42.0 and 4e1 are Doubles. 9223372036854775808
            // overflows Long and falls back to Double.
            if (match.groupValues[1].isEmpty() && match.groupValues[2].isEmpty()) {
                literal.toLongOrNull()?.let { return it }
            }
            return literal.toDouble()
        }
    }

    /**
     * Leading zeros and a leading plus sign are excluded, and a dot needs digits after it. For
     * "01" the regex reads only 0, and the 1 then fails as trailing text or a missing separator.
     */
    private val NUMBER = Regex("""-?(?:0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
}
