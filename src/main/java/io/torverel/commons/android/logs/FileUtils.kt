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
        val inStream: InputStream = FileInputStream(src)
        val outStream: OutputStream = FileOutputStream(dst)
        val buf = ByteArray(1024)
        var len: Int
        while (inStream.read(buf).also { len = it } > 0)
        {
            outStream.write(buf, 0, len)
        }
        inStream.close()
        outStream.close()
    }

    fun delete1MB(src: File)
    {
        val tempFile = File(src.parentFile, "temp")
        try
        {
            val inStream: InputStream = FileInputStream(src)
            val outStream: OutputStream = FileOutputStream(tempFile)
            val buf = ByteArray(1024)
            var len: Int
            var totalLen = 0
            while (inStream.read(buf).also { len = it } > 0)
            {
                totalLen += len
                if (totalLen > 1_000_000L)
                { //1MB
                    outStream.write(buf, 0, len)
                }
            }
            inStream.close()
            outStream.close()
            src.delete()
            tempFile.renameTo(src)
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }
    }
}
