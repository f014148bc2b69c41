package app.media

import java.io.File

// Helper: ensure parent directory exists for a file path
fun ensureParentDir(path: String) {
    val file = File(path)
    // Path must contain a directory part; a bare file name has no parent and throws here.
    if (!file.parentFile!!.exists()) file.parentFile!!.mkdirs()
}
