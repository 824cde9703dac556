package app.fileio

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * Decodes as UTF-8 unless another charset is given. The reader and file stream are closed even
 * when reading throws.
 */
fun File.readText(charset: Charset = Charsets.UTF_8): String =
    InputStreamReader(FileInputStream(this), charset).use { it.readText() }

/**
 * Encodes as UTF-8 unless another charset is given, then replaces the file's contents through
 * writeBytes.
 */
fun File.writeText(text: String, charset: Charset = Charsets.UTF_8) {
    writeBytes(text.toByteArray(charset))
}

/**
 * Creates or truncates the file. The stream is closed even if the write fails.
 */
fun File.writeBytes(array: ByteArray) {
    FileOutputStream(this).use { it.write(array) }
}

/**
 * Deletes the file, or the folder and everything in it. Returns false if anything could not be
 * deleted.
 */
fun File.deleteFileTree(): Boolean = deleteRecursively()
