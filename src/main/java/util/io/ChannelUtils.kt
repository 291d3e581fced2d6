/*
 * Copies every byte from a readable channel into a file channel. It then flushes the file's
 * content to storage and closes both channels, whether the copy succeeds or throws.
 */
@file:JvmName("ChannelUtils")

package util.io

import android.annotation.SuppressLint
import android.os.Build
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel

@SuppressLint("LambdaLast")
@Throws(IOException::class)
fun copyChannel(input: ReadableByteChannel, output: FileChannel) {
    try {
        // On API 23 and lower, bytes pass through stream wrappers in 4096-byte chunks; newer
        // versions hand the copy to transferFrom.
        if (Build.VERSION.SDK_INT <= 23) {
            val inputStream = Channels.newInputStream(input)
            val outputStream = Channels.newOutputStream(output)
            val tmp = ByteArray(4096)
            var num: Int
            while (true) {
                num = inputStream.read(tmp)
                if (num <= 0) {
                    break
                }
                outputStream.write(
                    tmp,  /* off= */0,
                    num
                )
            }
        } else {
            output.transferFrom(
                input,  /* position= */0,
                Long.MAX_VALUE
            )
        }
        // Passing false flushes the content only, not the file metadata.
        output.force(/* metaData= */false)
    } finally {
        input.close()
        output.close()
    }
}
