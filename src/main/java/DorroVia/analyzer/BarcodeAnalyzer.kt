/*
 * Runs ML Kit barcode detection on each CameraX analysis frame and turns the results into overlay
 * graphics, cropped barcode images and listener callbacks. analyze hands the frame to scanImage,
 * whose success callback either clears and rebuilds the overlay through processBarcodes or, when
 * the barcodes lie outside the preview, schedules refreshOverlay on a main-thread handler. While
 * no barcode is selected, processBarcodes starts one background crop job per barcode, and each job
 * posts updateResults back to the main thread. The ImageProxy is closed by the empty branch, the
 * failure listener, processBarcodes or the last updateResults, depending on which path the frame
 * takes.
 */
package DorroVia.analyzer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.graphic.BarcodeGraphic
import de.dalrerex.sdk.barcode.graphic.GraphicMultiOverlay
import DorroVia.convert.MlkitBarcodeConverter
import DorroVia.listener.BarcodeListener
import DorroVia.util.imageToBitmap
import DorroVia.util.isBarcodeInPreview
import DorroVia.util.saveBitmap
import DorroVia.viewmodel.BarcodeViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BarcodeAnalyzer(
    private val multiBarcodeScanConfiguration: MultiBarcodeScanConfiguration,
    private val graphicOverlay: GraphicMultiOverlay,
    private val barcodeScanResultListener: BarcodeListener,
    private val viewModel: BarcodeViewModel,
    private val previewView: PreviewView,
    private val context: Context
) : ImageAnalysis.Analyzer {

    /**
     * Accumulates converted barcodes across frames; updateResults appends to it, publishes it to
     * the view model and hands it to the listener, and nothing in this class clears it.
     */
    private val detectedBarcodes = arrayListOf<de.dalrerex.sdk.barcode.data.Barcode>()
    private val detectedFormats = arrayListOf<Int>()
    /**
     * Whether the latest detected barcodes lay inside the preview; refreshOverlay reads it a
     * second later to decide between redrawing and clearing the overlay.
     */
    private var scanActive = false
    /**
     * Client limited to the formats the configuration returns; scanImage skips detection while it
     * is null.
     */
    val scanner: BarcodeScanner? = BarcodeScanning.getClient(multiBarcodeScanConfiguration.getBarcodeFormats())
    /**
     * Set for each barcode in processBarcodes; the final iteration compares barcodes.last() with
     * itself, so it is true after any non-empty loop.
     */
    private var sameAsLast = false
    /**
     * Main-thread handler for the delayed overlay refresh; removeCallbacksAndMessages(null) on it
     * cancels every refresh still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rotation of the most recent frame, read again by the crop jobs to turn the frame bitmap
     * upright.
     */
    private var rotationDegrees = 0

    override fun analyze(image: ImageProxy) {
        scanImage(image)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun scanImage(imageProxy: ImageProxy) {
        // Frames with no backing media image are skipped.
        val mediaImage = imageProxy.image ?: return
        rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // Passing the rotation makes ML Kit report bounding boxes in upright image coordinates,
        // which the later crop relies on.
        val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)

        scanner?.process(image)?.addOnSuccessListener { barcodes ->
            try {
                // Recomputed on every successful detection, even when no barcode was found.
                scanActive = isBarcodeInPreview(barcodes, previewView, imageProxy)

                if (barcodes.isNotEmpty() && scanActive) {

                    // Old graphics are removed under the overlay's lock because the overlay may be
                    // iterating them elsewhere.
                    synchronized(graphicOverlay.lock) {
                        graphicOverlay.graphics.clear()
                    }
                    graphicOverlay.postInvalidate()

                    processBarcodes(this, barcodes, imageProxy)

                    graphicOverlay.postInvalidate()

                } else {
                    if (!scanActive) {
                        // Barcodes outside the preview: after 1000 ms refreshOverlay clears the
                        // graphics unless a later frame has set scanActive back to true.
                        handler.postDelayed({ refreshOverlay(this) }, 1000)
                    } else {
                        // In the preview but nothing decoded: redraw and cancel any pending
                        // delayed clear.
                        graphicOverlay.postInvalidate()
                        handler.removeCallbacksAndMessages(null)
                    }

                    // Only this branch closes the proxy inside the callback; the other branch
                    // leaves that to processBarcodes or updateResults.
                    imageProxy.close()
                }


            } catch (e: Exception) {
                Log.e("DalrerexSDK", "Barcode Multianalyzer Exception: ${e.stackTraceToString()}")
            }
        }?.addOnFailureListener { closeOnFailure(imageProxy, it) }
    }

    companion object {
        /**
         * Handles scanner failures by logging the trace and releasing the frame, since CameraX
         * delivers no further analysis images until the current one is closed.
         */
        private fun closeOnFailure(imageProxy: ImageProxy, e: Exception) {
            e.printStackTrace()
            imageProxy.close()
        }

        /**
         * Runs on the main thread from the success listener. For each barcode it adds a graphic,
         * looks up the same raw value among the view model's last barcodes and, if nothing is
         * selected, starts a crop job.
         */
        private fun processBarcodes(analyzer: BarcodeAnalyzer, barcodes: List<Barcode>, proxy: ImageProxy) {
            if (analyzer.scanActive) {
                // This frame's crop jobs that have not yet reported; the frame stays open until all
                // of them have. Only the main thread changes the list.
                val jobs = arrayListOf<Job>()
                for (barcode in barcodes) {
                    // Each graphic receives the whole barcode list and the current selection, not
                    // only its own barcode.
                    val barcodeGraphic = BarcodeGraphic(
                        analyzer.graphicOverlay,
                        analyzer.context,
                        analyzer.viewModel.selectedBarcodeLive.value, barcodes
                    )

                    synchronized(analyzer.graphicOverlay.lock) {
                        analyzer.graphicOverlay.graphics.add(barcodeGraphic)
                    }

                    val lastBarcodes = analyzer.viewModel.lastBarcodesLive.value
                    // Matching is by rawValue only, so two barcodes with equal text map to the
                    // same earlier result.
                    val matchingBarcode = lastBarcodes?.find { it.rawValue == barcode.rawValue }
                    analyzer.viewModel.selectedBarcode.value = matchingBarcode

                    // Crops and results are produced only while no barcode is selected; with a
                    // selection the frame only draws graphics.
                    if (analyzer.viewModel.selectedBarcodeLive.value == null) {
                        val rect = barcode.boundingBox
                        // Each job keeps its own image and path, so parallel crops cannot swap them.
                        var croppedBitmap: Bitmap? = null
                        var barcodeImageData: String? = null
                        val job = GlobalScope.launch {
                            try {
                                croppedBitmap = rect?.let {

                                    // The whole frame is converted, rotated and then cropped; for
                                    // example, rotationDegrees 90 on a 640x480 frame gives a
                                    // 480x640 bitmap, and the box is cut from that.
                                    val bitmap = proxy.image!!.imageToBitmap()

                                    // Rotate the original bitmap based on rotation degrees
                                    val matrix = Matrix()
                                    matrix.postRotate(analyzer.rotationDegrees.toFloat())
                                    val rotatedOriginalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                    // createBitmap can return its source unchanged, for example at
                                    // 0 degrees, so the source is recycled only when a new bitmap
                                    // was made.
                                    if (bitmap != rotatedOriginalBitmap) {
                                        bitmap.recycle() // Recycle the original bitmap
                                    }

                                    // Crop the bitmap using the bounding box coordinates
                                    rotatedOriginalBitmap?.let { rotatedBitmap ->
                                        val croppedBitmap = Bitmap.createBitmap(rotatedBitmap, rect.left, rect.top, rect.width(), rect.height())
                                        if (rotatedBitmap != croppedBitmap) {
                                            rotatedBitmap.recycle() // Recycle the rotated bitmap
                                        }
                                        croppedBitmap
                                    }
                                }

                                // When this option is off, barcodeImageData stays null and only
                                // the bitmap is reported.
                                if (analyzer.multiBarcodeScanConfiguration.generateBarcodeImage) {
                                    barcodeImageData = croppedBitmap.saveBitmap(analyzer.context)
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    "DalrerexSDK",
                                    "Barcode MultiAnalyzer GlobalScope Exception: ${e.stackTraceToString()}"
                                )
                            }
                        }
                        // Runs whether the job completed or threw, so every started job reaches
                        // updateResults; posting to the main thread keeps all changes to jobs on
                        // one thread.
                        job.invokeOnCompletion {
                            Handler(Looper.getMainLooper()).post {
                                updateResults(
                                    barcode,
                                    analyzer,
                                    lastBarcodes,
                                    proxy,
                                    croppedBitmap,
                                    barcodeImageData,
                                    job,
                                    jobs
                                )
                            }
                        }

                        // The main thread is still running this loop, so the posted completion
                        // cannot remove the job before it is added here.
                        jobs.add(job)
                    }
                    analyzer.sameAsLast = barcode.rawValue == barcodes.last().rawValue
                }

                // The proxy is closed here only when this frame started no crop job. Otherwise the
                // last job's updateResults closes it, so it is closed exactly once.
                if (analyzer.sameAsLast && jobs.isEmpty()) {
                    proxy.close()
                }

            }
        }

        /**
         * Converts the ML Kit barcode, with its crop and saved path, into the shared list and
         * publishes that list to the view model and the listener.
         */
        private fun updateResults(
            barcode: Barcode,
            analyzer: BarcodeAnalyzer,
            lastBarcodes: List<de.dalrerex.sdk.barcode.data.Barcode>?,
            proxy: ImageProxy,
            croppedBitmap: Bitmap?,
            barcodeImageData: String?,
            job: Job,
            jobs: MutableList<Job>
        ) {
            MlkitBarcodeConverter.addDetectedBarcode(barcode, analyzer.detectedBarcodes, croppedBitmap, barcodeImageData)
            analyzer.detectedFormats.add(barcode.format)
            analyzer.viewModel.lastBarcodes.value = analyzer.detectedBarcodes

            if (lastBarcodes == null) {
                analyzer.barcodeScanResultListener.onBarcodesDetected(analyzer.detectedBarcodes)
            } else {
                // union keeps this analyzer's list first and appends earlier barcodes not equal to
                // any of them; for example, detected [A, B] and last [B, C] give [A, B, C].
                val combinedBarcodes = (analyzer.detectedBarcodes union lastBarcodes)
                    .toMutableList()
                analyzer.barcodeScanResultListener.onBarcodesDetected(combinedBarcodes)
            }
            // Another crop job of this frame may still be reading it; the last one to report closes it.
            jobs.remove(job)
            if (jobs.isEmpty()) proxy.close()
        }

        /**
         * If scanActive has become true again, this redraws and cancels other pending refreshes;
         * otherwise it removes all graphics from the overlay.
         */
        private fun refreshOverlay(analyzer: BarcodeAnalyzer) {
            if (analyzer.scanActive) {
                analyzer.graphicOverlay.postInvalidate()
                analyzer.handler.removeCallbacksAndMessages(null)
            } else {

                synchronized(analyzer.graphicOverlay.lock) {
                    analyzer.graphicOverlay.graphics.clear()
                }
                analyzer.graphicOverlay.postInvalidate()
            }
        }
    }
}
