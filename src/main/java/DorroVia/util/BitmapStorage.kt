package DorroVia.util

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a PNG under filesDir/Dalrerex/Barcode_Images, named by the current millisecond and a
 * unique suffix, so images saved in the same millisecond keep their own files. Returns
 * the absolute path, or null if writing throws. A null bitmap still leaves an empty file and
 * returns its path.
 */
fun Bitmap?.saveBitmap(context: Context): String? {
   val folder = File(context.filesDir, "Dalrerex/Barcode_Images")
   if (!folder.exists()) {
      folder.mkdirs()
   }

   val filename = "Barcode_" + System.currentTimeMillis() + "_"

    try {
        val file = File.createTempFile(filename, ".png", folder)
        // use closes the stream even when compress or flush throws.
        FileOutputStream(file).use { out ->
            this?.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
        }
        return file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
