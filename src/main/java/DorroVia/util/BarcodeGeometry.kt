/*
 * Helpers that check ML Kit barcode results against the camera preview. They scale the first
 * barcode's bounding box from image to view coordinates, then test whether the box lies inside the
 * preview bounds or inside the reticle rectangle. closestSupportedSize picks a resolution from a
 * fixed table.
 */
package DorroVia.util

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.common.Barcode
import DorroVia.reticle.RippleReticle

/**
 * Listed by ascending height, and closestSupportedSize relies on this order to return the first
 * taller size.
 */
val supportedSizes: Array<Size> =
   arrayOf(Size(720, 1280), Size(1080, 1920), Size(1080, 2220), Size(1440, 2560), Size(2160, 3840))

fun isBarcodeInPreview(results: List<Barcode>, previewView: PreviewView, imageProxy: ImageProxy): Boolean {
   val firstBarcodeBounds: Rect? = results.firstOrNull()?.boundingBox
   var isInPreview = false
   // An empty result list, or a first barcode without a bounding box, gives false.
   if (firstBarcodeBounds != null) {
      // Map the barcode bounds from image coordinates to view coordinates
      val ratioWidth: Float = previewView.width.toFloat() / imageProxy.height
      val ratioHeight: Float = previewView.height.toFloat() / imageProxy.width
      val mappedBarcodeBounds = RectF(
         firstBarcodeBounds.left * ratioWidth,
         firstBarcodeBounds.top * ratioHeight,
         firstBarcodeBounds.right * ratioWidth,
         firstBarcodeBounds.bottom * ratioHeight
      )
      val previewRect = RectF(
         previewView.left.toFloat(),
         previewView.top.toFloat(),
         previewView.right.toFloat(),
         previewView.bottom.toFloat()
      )
      isInPreview = previewRect.contains(mappedBarcodeBounds)
   }

   return isInPreview
}

fun isBarcodeInReticle(
   results: List<Barcode>,
   barcodeReticleGraphic: RippleReticle,
   imageProxy: ImageProxy,
   previewView: PreviewView
): Boolean {
   val barcodeBounds: Rect? = results.firstOrNull()?.boundingBox
   // With no bounding box, the empty rect at the origin is what gets tested against the reticle.
   var firstBarcodeBounds = RectF(0.0F, 0.0F, 0.0F, 0.0F)
   if (barcodeBounds != null) {
      val ratioWidth: Float = previewView.width.toFloat() / imageProxy.height
      val ratioHeight: Float = previewView.height.toFloat() / imageProxy.width
      firstBarcodeBounds = RectF(
         barcodeBounds.left * ratioWidth,
         barcodeBounds.top * ratioHeight,
         barcodeBounds.right * ratioWidth,
         barcodeBounds.bottom * ratioHeight
      )
   }

   return barcodeReticleGraphic.reticleRect.contains(firstBarcodeBounds)
}

/**
 * An exact match is returned. Otherwise the first size taller than the request is returned,
 * ignoring width: 1080x2000 gives 1080x2220. Heights of 3840 or more give the largest size.
 */
fun closestSupportedSize(resolutionSize: Size): Size {
   if (supportedSizes.contains(resolutionSize)) {
      return resolutionSize
   }
   return supportedSizes.firstOrNull { it.height > resolutionSize.height } ?: supportedSizes.last()
}
