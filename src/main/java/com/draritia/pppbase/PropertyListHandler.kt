/*
 * Reads an XML property list with a SAX parser. A dict becomes a HashMap and an array an
 * ArrayList; integer, real, string, true and false become Int, Double, String and Boolean. The
 * handler keeps a stack of open containers, and each value goes into the top one, under the last
 * key read when that container is a map. parse returns false on any exception and then leaves
 * rootDictionary as it was.
 */
package com.draritia.pppbase

import java.io.File
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/** Parses an XML property list into maps, lists and plain values. */
class PropertyListHandler(var rootDictionary: Any?) {

    fun parse(file: File): Boolean {
        return try {
            val handler = Handler()
            SAXParserFactory.newInstance().newSAXParser().parse(file, handler)
            rootDictionary = handler.root
            true
        } catch (e: Exception) {
            false
        }
    }

    private class Handler : DefaultHandler() {
        var root: Any? = null
        private val stack = ArrayList<Any>()
        private var pendingKey: String? = null
        private val text = StringBuilder()

        // The DOCTYPE names Apple's DTD. Resolve it to nothing rather than fetch it.
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
            // Text is cleared at each start tag, so a value holds only its own characters.
            text.setLength(0)
            // A container joins its parent when it opens, so its key is not taken by its own keys.
            val container: Any = when (qName) {
                "dict" -> HashMap<String, Any>()
                "array" -> ArrayList<Any>()
                else -> return
            }
            addValue(container)
            stack.add(container)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            // A key's text waits in pendingKey until the next value uses it. Integer and real text
            // is trimmed before parsing, while string text keeps its whitespace. A non-numeric
            // integer throws, and parse then returns false.
            when (qName) {
                "key" -> pendingKey = text.toString()
                "dict", "array" -> stack.removeAt(stack.size - 1)
                "integer" -> addValue(text.toString().trim().toInt())
                "real" -> addValue(text.toString().trim().toDouble())
                "string" -> addValue(text.toString())
                "true" -> addValue(true)
                "false" -> addValue(false)
            }
            text.setLength(0)
        }

        @Suppress("UNCHECKED_CAST")
        private fun addValue(value: Any) {
            val parent = stack.lastOrNull()
            when (parent) {
                // With no container open, the value becomes the root.
                null -> root = value
                is HashMap<*, *> -> {
                    // A value in a dict with no key before it fails the whole parse.
                    val key = pendingKey ?: throw IllegalStateException("Value without key")
                    (parent as HashMap<String, Any>)[key] = value
                    pendingKey = null
                }
                else -> (parent as ArrayList<Any>).add(value)
            }
        }
    }
}
