/*
 * Overlay and image helpers. reticleRect centres a scan box on a GraphicOverlay and sizes it by
 * whether the real screen size matches a supportedSizes entry. imageToBitmap turns a camera Image
 * into a Bitmap by joining its planes into NV21 bytes and decoding them through a JPEG round trip.
 */
package DorroVia.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.media.Image
import android.view.Display
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import java.io.ByteArrayOutputStream

fun reticleRect(overlay: GraphicOverlay): RectF {
   val canvasWidth: Float = overlay.width.toFloat()
   val canvasHeight: Float = overlay.height.toFloat()
   var boxWidth: Float
   var boxHeight: Float
   // A null display, as on an overlay not yet attached, falls through to the smaller default box.
   if (overlay.display != null) {
      val display: Display = overlay.display
      val screenSize = Point()
      display.getRealSize(screenSize)
      // Screens with one of the supported resolutions get a larger box
      if (supportedSizes.contains(SmartSize(screenSize.x, screenSize.y).size)) {
         // On a 1080x1920 canvas, the width is 1080 - 180 = 900, and the height is 900 for
         // boxShape 2, else 1920 - 1476.9 ≈ 443.
         boxWidth = canvasWidth - canvasWidth * 10 / 60
         boxHeight = if (overlay.boxShape == 2) boxWidth else canvasHeight - canvasHeight * 10 / 13
         return RectF(
            canvasWidth / 2 - boxWidth / 2,
            canvasHeight / 2 - boxHeight / 2,
            canvasWidth / 2 + boxWidth / 2,
            canvasHeight / 2 + boxHeight / 2
         )
      }
   }

   // This reduces to width 12/22 of the canvas and height one sixth: on 1080x1920 that is ≈ 589
   // wide and 320 high, or 589 square for boxShape 2.
   boxWidth = canvasWidth - canvasWidth * 10 / 22
   boxHeight = if (overlay.boxShape == 2) boxWidth else canvasHeight - (canvasHeight - canvasHeight / 6)
   return RectF(
      canvasWidth / 2 - boxWidth / 2,
      canvasHeight / 2 - boxHeight / 2,
      canvasWidth / 2 + boxWidth / 2,
      canvasHeight / 2 + boxHeight / 2
   )
}

fun Image.imageToBitmap(): Bitmap {
   // Builds NV21 data from the Y plane and the interleaved VU plane, then decodes it through JPEG
   val yBuffer = planes[0].buffer
   yBuffer.rewind()
   val vuBuffer = planes[2].buffer
   vuBuffer.rewind()
   // The rewinds above make remaining() cover each whole buffer, even after an earlier read.
   val ySize = yBuffer.remaining()
   val vuSize = vuBuffer.remaining()
   val yuv = ByteArray(ySize + vuSize)
   yBuffer.get(yuv, 0, ySize)
   vuBuffer.get(yuv, ySize, vuSize)
   val yuvImage = YuvImage(yuv, ImageFormat.NV21, width, height, null)
   val out = ByteArrayOutputStream()
   // The JPEG step is lossy at quality 80, so the bitmap differs slightly from the raw frame.
   yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 80, out)
   val bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
   out.close()
   return bitmap
}
