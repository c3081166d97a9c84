/*
 * Provides byte-level file helpers used for the logs file. One makes a straight copy. The other
 * drops about the first megabyte by streaming the rest into a sibling file named temp and moving
 * that over the source. Both read in 1024-byte chunks; copy lets an IOException reach the caller,
 * while the trim catches it.
 */
package io.torverel.commons.android.logs

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils
{
    @Throws(IOException::class)
    fun copy(src: File, dst: File)
    {
        // use closes both streams even when a read or write throws.
        FileInputStream(src).use { inStream: InputStream ->
            FileOutputStream(dst).use { outStream: OutputStream ->
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream, which ends the loop.
                while (inStream.read(buf).also { len = it } > 0)
                {
                    outStream.write(buf, 0, len)
                }
            }
        }
    }

    fun delete1MB(src: File)
    {
        val tempFile = File(src.parentFile, "temp")
        try
        {
            FileInputStream(src).use { inStream: InputStream ->
                FileOutputStream(tempFile).use { outStream: OutputStream ->
                    val buf = ByteArray(1024)
                    var len: Int
                    var totalLen = 0
                    while (inStream.read(buf).also { len = it } > 0)
                    {
                        totalLen += len
                        // Whole chunks are written once the running total passes 1,000,000, so the
                        // chunk that crosses the limit is kept in full. With full 1024-byte reads,
                        // 976 chunks (999,424 bytes) are dropped, and the 977th, reaching
                        // 1,000,448, is the first one written.
                        if (totalLen > 1_000_000L)
                        { //1MB
                            outStream.write(buf, 0, len)
                        }
                    }
                }
            }
            // The source is deleted first so the temp file can take its name.
            src.delete()
            tempFile.renameTo(src)
        }
        catch (e: IOException)
        {
            e.printStackTrace()
            // An IOException can only come from the streaming step, before the source is touched,
            // so the source is left as it was.
            tempFile.delete()
        }
    }
}
