/*
 * Copies streams on the IO dispatcher with batched progress reports, and builds a folder-unique
 * file name by adding or renumbering a "(n)" before the extension, comparing names without regard
 * to case.
 */
package app.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class FileUtils {
    companion object {
        suspend fun copy(
            input: InputStream, output: OutputStream,
            progress: ProgressCallback?
        ) = withContext(Dispatchers.IO) {
            val buffer = ByteArray(1024 * 5)
            var read = 0L
            var copy = 0
            while (input.read(buffer).also { copy = it } > 0) {
                output.write(buffer, 0, copy)
                read += copy
                // read holds only the bytes since the last report, so each callback gets a delta
                // of at least 1 MiB, not a running total.
                if (read >= 1024 * 1024) {
                    progress?.onProgress(read)
                    read = 0
                }
            }
            // Reports the leftover bytes below 1 MiB, so the deltas add up to the full copied
            // length.
            if (read > 0) progress?.onProgress(read)
        }

        fun containsFile(fileName: String, folder: File): Boolean =
            folder.run {
                exists() && isDirectory
            }.let {
                // A missing folder, or a path that is a plain file, counts as not containing the
                // name.
                if (!it) return false
                containsFileIn(fileName, folder.listFiles())
            }

        fun containsFileIn(fileName: String, files: Array<File>): Boolean =
            files.any { it.name.equals(fileName, true) }

        fun uniqueFileName(folder: File, proposedFileName: String): String {
            // Blank names come back unchanged, without checking the folder.
            if (proposedFileName.isBlank()) return proposedFileName
            var uniqueName = proposedFileName
            var fileNumber = 0
            var index1 = -1
            var index2 = -1
            while (containsFile(uniqueName, folder)) {
                ++fileNumber
                index1 = uniqueName.lastIndexOf('.').takeIf { it != -1 } ?: uniqueName.length
                index2 = uniqueName.indexOf('(')
                val index3 = uniqueName.indexOf(')')
                // An existing "(n)" right before the extension gets its number replaced
                val isModifiedCopy = index3 == index1 - 1 && index2 > -1
                        && index3 > index2
                // If "song.mp3" exists, there are no parentheses, so it becomes "song(1).mp3"; if
                // that exists too, index2=4 and index3=6=index1-1, so "song(" and ").mp3" give
                // "song(2).mp3".
                val leftstr = uniqueName.substring(0, if (isModifiedCopy) index2 + 1 else index1)
                val rightstr = uniqueName.substring(if (isModifiedCopy) index3 else index1)
                uniqueName = "$leftstr${if(isModifiedCopy) fileNumber else "($fileNumber)"}$rightstr"
            }
            return uniqueName
        }
    }
}
