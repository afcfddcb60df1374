/*
 * Runs each camera frame through an ML Kit barcode scanner, draws a ripple reticle on the overlay
 * and reports accepted barcodes to a listener and a view model. A frame goes from analyze to
 * processImage, which either closes it or passes it to handleBarcodes, directly or through
 * handleBarcodesWithDelay. handleBarcodes crops the barcode image on a coroutine, then on the main
 * thread adds the result to the running list, publishes it and closes the frame. The fields are
 * shared across frames, so a frame's crop and result use whatever rotation and flags the latest
 * frame left.
 */
package DorroVia.analyzer

import DorroVia.convert.MlkitBarcodeConverter
import DorroVia.listener.BarcodeListener
import DorroVia.util.imageToBitmap
import DorroVia.util.isBarcodeInPreview
import DorroVia.util.isBarcodeInReticle
import DorroVia.util.saveBitmap
import DorroVia.viewmodel.BarcodeViewModel
import DorroVia.reticle.RippleAnimator
import DorroVia.reticle.RippleReticle
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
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
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode as DocuBarcode
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * At least one configuration must be non-null: getConfiguration runs while barcodeScanner is
 * built, so two nulls throw during construction.
 */
class SingleBarcodeAnalyzer(
    private val scannerConfiguration: BarcodeScannerConfiguration?,
    private val batchConfiguration: BatchBarcodeScannerConfiguration?,
    private val graphicOverlay: GraphicOverlay,
    private val barcodeScanResultListener: BarcodeListener,
    private val viewModel: BarcodeViewModel,
    private val previewView: PreviewView,
    private val context: Context
    ) : ImageAnalysis.Analyzer {

    /**
     * Set on every successful scan from isBarcodeInPreview; handleBarcodes does nothing but close
     * the frame while it is false.
     */
    private var detectionFound = false
    private var reticleDetected = false

    /**
     * Path returned by saveBitmap for the current barcode; reset before each crop.
     */
    private var barcodeImageData: String? = null
    /**
     * Grows across frames and is never cleared here; the same list instance is handed to the view
     * model and the listener.
     */
    private val detectedBarcodes = arrayListOf<DocuBarcode>()
    private val detectedFormats = arrayListOf<Int>()
    private lateinit var barcodeReticleGraphic: RippleReticle
    /**
     * One animator for the whole session, shared by the new reticle built on each frame.
     */
    private val reticleHelper = RippleAnimator(graphicOverlay)

    /**
     * The formats come from the scanner configuration when present, else from the batch
     * configuration.
     */
    val barcodeScanner: BarcodeScanner? = BarcodeScanning.getClient(this.getConfiguration().getBarcodeFormats())

    @SuppressLint("UnsafeOptInUsageError")
    private fun processImage(imageProxy: ImageProxy) {
        val mediaImage: Image = imageProxy.image ?: return
        val rotation = imageProxy.imageInfo.rotationDegrees
        // Kept in a field so the crop coroutine can rotate the bitmap later; a newer frame may
        // overwrite it first.
        rotationDegrees = rotation
        val inputImage = InputImage.fromMediaImage(mediaImage, rotation)

        // The scan is asynchronous, so the ImageProxy has to stay open until a listener closes it,
        // because mediaImage is backed by it.
        barcodeScanner?.process(inputImage)

            ?.addOnSuccessListener { barcodes ->

                try {
                    // Once a single scan has finished, later frames are only released.
                    if (!scanFinished) {
                        this.graphicOverlay.clear()
                        this.detectionFound = isBarcodeInPreview(barcodes, previewView, imageProxy)

                        val configuration = getConfiguration()

                        // With a detection frame, only barcodes inside the reticle count and they
                        // go through the delay path; without one, every frame goes straight to
                        // handleBarcodes.
                        if (configuration.showDetectionFrame) {
                            if (configuration.showDetectionAnimation) {
                                reticleHelper.start()
                            }
                            // The overlay was just cleared, so a fresh reticle is built and added
                            // on each frame.
                            this.barcodeReticleGraphic = RippleReticle(graphicOverlay, reticleHelper)
                            this.reticleDetected = isBarcodeInReticle(barcodes, barcodeReticleGraphic, imageProxy, previewView)
                            graphicOverlay.add(barcodeReticleGraphic)
                            if (reticleDetected) {
                                handleBarcodesWithDelay(barcodes, mediaImage, imageProxy)
                            } else {
                                imageProxy.close()
                            }
                        } else {
                            handleBarcodes(barcodes, mediaImage, imageProxy)
                        }
                    } else {
                        imageProxy.close()
                    }
                } catch (e: Exception) {
                    // The frame is not closed on this path.
                    Log.e("DalrerexSDK", "Barcode Singleanalyzer Exception: ${e.stackTraceToString()}")
                }
            }
            ?.addOnFailureListener { e ->
                e.printStackTrace()
                imageProxy.close()
            }
    }

    private fun handleBarcodes(barcodes: List<Barcode>, mediaImage: Image, imageProxy: ImageProxy) {
        if (detectionFound) {
            // Only the first barcode of the frame is handled.
            val barcode = barcodes.first()
            val lastBarcodes = viewModel.lastBarcodesLive.value
            // Looks up this raw value in the last published list, so a barcode already reported is
            // found again. A new result is built only when selectedBarcodeLive is null.
            viewModel.selectedBarcode.value = lastBarcodes?.find { barcode.rawValue == it.rawValue }

            if (viewModel.selectedBarcodeLive.value == null) {
                // Read before the coroutine starts, so the crop uses this frame's box.
                val boundingBox = barcode.boundingBox!!
                // Exceptions are caught inside the block, so the completion handler runs in both
                // cases.
                GlobalScope.launch {
                    try {
                        // A crop that throws below leaves this barcode without an image, not
                        // with the previous barcode's.
                        barcodeBitmap = null
                        barcodeImageData = null
                        // Rotate the frame upright, then crop it to the barcode's bounding box
                        val bitmap = mediaImage.imageToBitmap()
                        val matrix = Matrix()
                        // ML Kit gives the box in upright coordinates, so the frame is rotated
                        // first. For example, a 640x480 frame at 90 degrees becomes 480x640.
                        matrix.postRotate(rotationDegrees.toFloat())
                        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // With a rotation of 0, createBitmap can return the same bitmap, which
                        // must not be recycled while still in use.
                        if (bitmap != rotatedBitmap) { bitmap.recycle() }
                        // A box reaching outside the rotated frame makes createBitmap throw. The
                        // exception is logged and the completion handler still runs, without an image.
                        val croppedBitmap = Bitmap.createBitmap(rotatedBitmap,
                            boundingBox.left,
                            boundingBox.top,
                            boundingBox.width(),
                            boundingBox.height())
                        if (croppedBitmap != rotatedBitmap) {rotatedBitmap.recycle()}
                        barcodeBitmap = croppedBitmap
                        if (scannerConfiguration != null && scannerConfiguration.generateBarcodeImage) {
                            barcodeImageData = barcodeBitmap.saveBitmap(context)
                        }
                        // When both configurations ask for an image, the file saved here replaces
                        // the one from the line above.
                        if (batchConfiguration != null && batchConfiguration.generateBarcodeImage) {
                            barcodeImageData = barcodeBitmap.saveBitmap(context)
                        }

                    } catch (e: Exception) {
                        Log.e(
                            "DalrerexSDK",
                            "Barcode SingleAnalyzer GlobalScope Exception: ${e.stackTraceToString()}"
                        )
                    }
                }.invokeOnCompletion {
                    // After the GlobalScope task is done, access and modify the UI here

                    Handler(Looper.getMainLooper()).post {
                        MlkitBarcodeConverter.addDetectedBarcode(barcode, detectedBarcodes, barcodeBitmap, barcodeImageData)
                        detectedFormats.add(barcode.format)
                        // The view model gets the live list itself, so later additions also show
                        // up in it.
                        viewModel.lastBarcodes.value = detectedBarcodes
                        imageProxy.close()
                        if (lastBarcodes == null) {
                            barcodeScanResultListener.onBarcodesDetected(detectedBarcodes)
                        } else {
                            // The union removes equal entries. With lastBarcodes [A] and
                            // detectedBarcodes [A, B], the listener gets [A, B].
                            barcodeScanResultListener.onBarcodesDetected((detectedBarcodes union lastBarcodes).toMutableList())
                        }
                        val wantedType = scannerConfiguration?.barcodeType
                        // Batch mode has no scannerConfiguration, so it never sets scanFinished.
                        if (scannerConfiguration != null && (wantedType == null || detectedBarcodes.last().type == wantedType)) {
                            // Single-scan mode stops after one result of the requested type,
                            // while batch mode keeps scanning.
                            scanFinished = true
                        }
                    }
                }
            } else {
                imageProxy.close()
            }
        } else {
            imageProxy.close()
        }
    }

    private fun handleBarcodesWithDelay(barcodes: List<Barcode>, mediaImage: Image, imageProxy: ImageProxy) {

        // The first barcode is always handled at once; the delay applies only to later ones in
        // batch mode with a positive delayAfterScan.
        if (batchConfiguration?.delayAfterScan == null ||batchConfiguration.delayAfterScan <= 0 ||detectedBarcodes.isEmpty()) {
            handleBarcodes(barcodes, mediaImage, imageProxy)
            return
        }

        // For example, with a delay of 1000, a later barcode is handled one second after
        // detection, and the frame stays open until then.
        Handler(Looper.getMainLooper()).postDelayed({
                handleBarcodes(barcodes, mediaImage, imageProxy)

        }, batchConfiguration.delayAfterScan)
    }


    private fun getConfiguration(): BarcodeScannerConfiguration {
        // The scanner configuration wins when both are set; two nulls throw a
        // NullPointerException.
        return scannerConfiguration ?: batchConfiguration!!
    }

    private var barcodeBitmap: Bitmap? = null
    /**
     * Once set, it is never reset here, so every later frame is only closed.
     */
    private var scanFinished = false
    private var rotationDegrees = 0
    /**
     * CameraX calls this for every analysis frame.
     */
    override fun analyze(image: ImageProxy) {
        processImage(image)
    }
}
