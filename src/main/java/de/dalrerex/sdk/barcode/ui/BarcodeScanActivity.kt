/*
 * Runs a CameraX scanning screen that binds a back-camera preview and an image analyzer, receives
 * the analyzer's detections and returns the chosen barcodes to the caller. onCreate reads both
 * configurations from the launching intent into companion fields, builds the view binding by hand,
 * sizes the analysis and overlay, and posts camera binding until the preview view is laid out.
 * SingleBarcodeAnalyzer runs on a single-thread executor and calls back into onBarcodesDetected,
 * which pushes a sorted list into the view model. The view model's barcodesLive feeds
 * finalBarcodes and, in batch mode, the bottom-sheet list. Single mode finishes from the detection
 * callback, while batch mode finishes only when the confirm button is pressed.
 */
package de.dalrerex.sdk.barcode.ui

import DorroVia.analyzer.SingleBarcodeAnalyzer
import DorroVia.camera.CameraControlActivity
import DorroVia.convert.MlkitBarcodeConverter
import DorroVia.databinding.CameraScanBinding
import DorroVia.databinding.ResultListBinding
import DorroVia.listener.BarcodeListener
import DorroVia.util.closestSupportedSize
import DorroVia.util.getSerializableExtraCompat
import DorroVia.util.playBeep
import DorroVia.util.requestCameraPermission
import DorroVia.util.vibrate
import DorroVia.viewmodel.BarcodeTimestampComparator
import DorroVia.viewmodel.BarcodeViewModel
import DorroVia.reticle.RippleAnimator
import DorroVia.reticle.RippleReticle
import DorroVia.scan.BarcodeAdapter
import DorroVia.scan.BatchBarcodeDeleter
import DorroVia.scan.confirmDialog
import DorroVia.scan.finishScan

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.Button

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.common.util.concurrent.ListenableFuture

import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.R
import de.dalrerex.sdk.barcode.configuration.BarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.data.BarcodeFormat
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Camera screen for single and batch scanning. As BarcodeListener, it receives each detection from
 * SingleBarcodeAnalyzer.
 */
internal class BarcodeScanActivity : CameraControlActivity(), BarcodeListener {

    /**
     * Assembled manually in onCreate from looked-up child views; every later view access goes
     * through it.
     */
    internal lateinit var binding: CameraScanBinding
    /**
     * Assigned only when the configuration is a batch one; its users are reached only through
     * setupBottomSheet, which onCreate calls only in that case.
     */
    internal lateinit var barcodesAdapter: BarcodeAdapter
    internal val viewModel: BarcodeViewModel by viewModels()

    /**
     * Replaced wholesale by each analyzer callback, and filled from barcodesLive only while it is
     * empty.
     */
    internal var detectedBarcodes: MutableList<Barcode> = ArrayList()

    /**
     * Latest barcodesLive value. onDoneClicked returns it in batch mode, and single mode reads its
     * first element.
     */
    private var finalBarcodes = listOf<Barcode>()

    /**
     * Assigned in bindCamera, not in initCameraProvider, whose local future has the same name.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private var camera: Camera? = null
    /**
     * Holds whatever setFlashState returned for the previous toggle.
     */
    private var flashOn = false

    /**
     * Created in initCameraProvider, which runs only after a posted callback, so onDestroy checks
     * isInitialized before shutting it down.
     */
    private lateinit var cameraExecutor: ExecutorService

    private var singleAnalyzer: SingleBarcodeAnalyzer? = null

    /**
     * Chosen by computeAnalysisSize from the real screen size. Used for the analysis target
     * resolution, the preview aspect-ratio choice and the overlay size.
     */
    private var analysisWidth: Int = 0
    private var analysisHeight: Int = 0

    /**
     * Set by resizePreview from the larger of the supported size and the laid-out preview.
     */
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A denial is handled later in onRequestPermissionsResult. Setup continues regardless of
        // the answer.
        requestCameraPermission()
        // Each configuration is keyed by its class name string; an absent extra leaves that field
        // null. They are companion fields, so each launch overwrites the previous launch's values.
        batchConfig = intent?.getSerializableExtraCompat(
            BatchBarcodeScannerConfiguration::class.toString(),
            BatchBarcodeScannerConfiguration::class.java
        )
        scannerConfig = intent?.getSerializableExtraCompat(
            BarcodeScannerConfiguration::class.toString(),
            BarcodeScannerConfiguration::class.java
        )
        // Inflated without a parent; the fields below are looked up by ID, and any missing one
        // throws through missingView.
        val view: View = layoutInflater.inflate(R.layout.activity_barcode_scan, null, false)

        // Every view of the layout is required; a missing one fails fast.
        fun missingView(parent: View, id: Int): Nothing = throw NullPointerException(
            "Missing required view with ID: " + parent.resources.getResourceName(id)
        )

        val bottomImage = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.bottom_image)
            ?: missingView(view, R.id.bottom_image)
        val bottomSheet = ViewBindings.findChildViewById<View>(view, R.id.bottomSheet)
            ?: missingView(view, R.id.bottomSheet)
        val resultList = ViewBindings.findChildViewById<RecyclerView>(bottomSheet, R.id.barcodes_recyclerview)
            ?: missingView(bottomSheet, R.id.barcodes_recyclerview)
        // The bottom sheet serves as both the root and the content layout of the result binding.
        val bottomSheetLayout = bottomSheet as ConstraintLayout
        val cancelButton = ViewBindings.findChildViewById<Button>(bottomSheet, R.id.clear_text_bottom_sheet)
            ?: missingView(bottomSheet, R.id.clear_text_bottom_sheet)
        val messageText = ViewBindings.findChildViewById<AppCompatTextView>(bottomSheet, R.id.codes_text_bottom_sheet)
            ?: missingView(bottomSheet, R.id.codes_text_bottom_sheet)
        val confirmButton = ViewBindings.findChildViewById<Button>(bottomSheet, R.id.done_text_bottom_sheet)
            ?: missingView(bottomSheet, R.id.done_text_bottom_sheet)
        val resultBinding = ResultListBinding(
            bottomSheetLayout,
            resultList,
            bottomSheetLayout,
            cancelButton,
            messageText,
            confirmButton,
        )
        val iconLeft = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.btn_close_icon_toolbar)
            ?: missingView(view, R.id.btn_close_icon_toolbar)
        val iconRight = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.btn_flash_icon_toolbar)
            ?: missingView(view, R.id.btn_flash_icon_toolbar)
        val overlay = ViewBindings.findChildViewById<GraphicOverlay>(view, R.id.graphic_overlay)
            ?: missingView(view, R.id.graphic_overlay)
        val previewView = ViewBindings.findChildViewById<PreviewView>(view, R.id.preview_view)
            ?: missingView(view, R.id.preview_view)
        ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar)
            ?: missingView(view, R.id.toolbar)
        val titleText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.txt_pointer)
            ?: missingView(view, R.id.txt_pointer)
        binding = CameraScanBinding(
            view as CoordinatorLayout,
            bottomImage,
            resultBinding,
            iconLeft,
            iconRight,
            overlay,
            previewView,
            titleText,
        )
        setContentView(binding.root)

        // When both configurations are present, scannerConfig wins.
        val config = scannerConfig ?: batchConfig
        // 1 when only linear formats are requested, 2 when any 2D format is
        val boxShape = config?.codeFormats?.let { formats ->
            if (!formats.contains(BarcodeFormat.QR_CODE) &&
                !formats.contains(BarcodeFormat.PDF417) &&
                !formats.contains(BarcodeFormat.AZTEC) &&
                !formats.contains(BarcodeFormat.DATA_MATRIX)
            ) 1 else 2
        }
        // For formats {EAN_13, CODE_128} the shape is 1, and for {EAN_13, QR_CODE} it is 2. A null
        // config or null format set yields null.
        binding.overlay.boxShape = boxShape
        // Must run before bindCamera, because calculateResolutionRatio and the analysis target
        // resolution read the sizes it sets.
        computeAnalysisSize()

        val rippleAnimator = RippleAnimator(binding.overlay)
        val rippleReticle = RippleReticle(binding.overlay, rippleAnimator)
        // The reticle is added only with showDetectionFrame, and the ripple animates only when
        // showDetectionAnimation is also set.
        if (config?.showDetectionFrame == true) {
            binding.overlay.add(rippleReticle)
            if (config.showDetectionAnimation) rippleAnimator.start()
        }

        setupToolbarIcons()

        // With no configuration at all, the bottom panel keeps the visibility given by the layout.
        if (config != null) {
            if (config is BatchBarcodeScannerConfiguration) {
                BottomSheetBehavior.from(binding.bottomPanel.contentLayout)
                barcodesAdapter = BarcodeAdapter(BatchBarcodeDeleter(this))
                binding.bottomPanel.resultList.adapter = barcodesAdapter
                binding.bottomPanel.resultList.layoutManager = LinearLayoutManager(this)
                binding.bottomPanel.contentLayout.visibility = View.VISIBLE
                setupBottomSheet()
            } else {
                binding.bottomPanel.contentLayout.visibility = View.GONE
            }
        }

        // The bottom image comes only from the single-scan configuration, never from a batch one.
        val configImage = scannerConfig?.bottomImage
        if (configImage != null) {
            binding.bottomImage.setImageResource(configImage)
            binding.bottomImage.visibility = View.VISIBLE
        }

        val textConfig = config?.textConfig
        binding.bottomPanel.cancelButton.text = textConfig?.clearButtonTitle
        binding.bottomPanel.confirmButton.text = textConfig?.finishButtonTitle
        binding.titleText.text = textConfig?.detectionHintTitle

        // Starts with a zero count and disabled buttons. Without a batch configuration the message
        // text is set to null.
        updateBarcodeCount(0)
        binding.bottomPanel.cancelButton.isEnabled = false
        binding.bottomPanel.confirmButton.isEnabled = false

        // Posted so that the preview view is attached and its display is available when bindCamera
        // reads the rotation.
        binding.previewView.post {
            initCameraProvider()
        }

        // Kept up to date in both modes, so onDoneClicked and onBarcodesDetected read the most
        // recent list.
        viewModel.barcodesLive.observe(this) { barcodes ->
            if (barcodes != null) finalBarcodes = MlkitBarcodeConverter.copyBarcodeList(barcodes)
        }
    }

    @SuppressLint("UnsafeOptInUsageError", "NewApi")
    private fun initCameraProvider() {
        // Its listener runs on the main executor, so binding to the lifecycle happens on the main
        // thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraExecutor = Executors.newSingleThreadExecutor()
        val previewView = binding.previewView
        cameraProviderFuture.addListener(
            {
                bindCamera(cameraProviderFuture, previewView)
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    @SuppressLint("UnsafeOptInUsageError", "NewApi")
    private fun bindCamera(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        previewView: PreviewView
    ) {
        // Any failure in obtaining the provider or binding ends the scan through finishScan with a
        // generic error and a detailed message.
        try {
            this.cameraProviderFuture = cameraProviderFuture
            val ratio = calculateResolutionRatio()
            val rotation = previewView.display.rotation

            val preview: Preview =
                Preview.Builder()
                    .setTargetAspectRatio(ratio)
                    .setTargetRotation(rotation)
                    .build()
            // The preview is requested only by aspect ratio, while analysis below gets an explicit
            // resolution.
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Receives both configurations, the overlay, the view model and the preview view. This
            // activity is passed twice.
            singleAnalyzer =
                SingleBarcodeAnalyzer(
                    scannerConfig,
                    batchConfig,
                    binding.overlay,
                    this,
                    viewModel,
                    previewView,
                    this
                )

            val imageAnalysis =
                ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setTargetResolution(Size(analysisWidth, analysisHeight))
                    .build()

            imageAnalysis.setAnalyzer(cameraExecutor, singleAnalyzer!!)
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Before rebinding, observers of the previous camera are removed and every use case is
            // unbound, so a repeated bind does not stack use cases.
            camera?.cameraInfo?.cameraState?.removeObservers(this)
            this.cameraProviderFuture.get().unbindAll()
            camera =
                this.cameraProviderFuture.get().bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis,
                )

            // Touch handling is attached only when binding produced a camera.
            camera?.let { attachTouchListener(previewView, it) }
        } catch (ee: ExecutionException) {
            // The camera provider could not be obtained, so the scan ends with the error as below.
            val err = getString(R.string.error_loading_page)
            val msg = "FragmentScan startCamera() ExecutionException\n\nMessage:\n\n${ee.message}\n\nStackTrace:\n\n${ee.stackTraceToString()}"
            MainScope().launch { finishScan(this@BarcodeScanActivity, err, msg) }
        } catch (ie: InterruptedException) {
            val err = getString(R.string.error_loading_page)
            val msg = buildString {
                append("FragmentScan startCamera() InterruptedException\n\n")
                append("Message:\n\n")
                append(ie.message)
                append("\n\n")
                append("StackTrace:\n\n")
                append(ie.stackTraceToString())
            }
            // The error text and stack trace go to finishScan on the main thread.
            MainScope().launch { finishScan(this@BarcodeScanActivity, err, msg) }
        } catch (e: Exception) {
            // Catches anything else thrown during binding and reports it the same way.
            val err = getString(R.string.error_loading_page)
            val msg = buildString {
                append("FragmentScan startCamera() Exception\n\n")
                append("Message:\n\n")
                append(e.message)
                append("\n\n")
                append("StackTrace:\n\n")
                append(e.stackTraceToString())
            }
            MainScope().launch { finishScan(this@BarcodeScanActivity, err, msg) }
        }
    }

    @SuppressLint("NewApi")
    private fun calculateResolutionRatio(): Int {
        // For 1920x1080 the quotient is 1.778, which is about 0.444 from 4:3 and 0 from 16:9, so
        // 16:9 is chosen. For 1440x1080 it is 4:3, and ties also go to 4:3.
        val largerRatio = max(analysisWidth, analysisHeight).toDouble()
        val smallerRatio =
            min(analysisWidth, analysisHeight).toDouble()
        val deviation = abs((largerRatio / smallerRatio) - (4.0 / 3.0))
        val deviationWide = abs((largerRatio / smallerRatio) - (16.0 / 9.0))
        return if (deviation <= deviationWide) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    internal fun setupBottomSheet() {
        if (batchConfig != null) {
            // A new observer is registered on each call, including the calls from onClearClicked.
            viewModel.barcodesLive.observe(this) { barcodes ->
                barcodes?.let {
                    // Seeded only while empty, so a later emission does not overwrite what the
                    // analyzer callback stored.
                    if (detectedBarcodes.isEmpty()) {
                        detectedBarcodes.addAll(it)
                    }
                    barcodesAdapter.submitList(it)
                    barcodesAdapter.notifyDataSetChanged()
                    updateBarcodeCount(it.size)
                    // Clear and confirm are enabled exactly when the list has entries.
                    if (it.isEmpty()) {
                        binding.bottomPanel.cancelButton.isEnabled = false
                        binding.bottomPanel.confirmButton.isEnabled = false
                    } else {
                        binding.bottomPanel.cancelButton.isEnabled = true
                        binding.bottomPanel.confirmButton.isEnabled = true
                    }
                }
            }
            // Confirm is wired only for batch scans; cancel is wired in every call.
            binding.bottomPanel.confirmButton.setOnClickListener {
                onDoneClicked(it)
            }
        }

        binding.bottomPanel.cancelButton.setOnClickListener {
            onClearClicked(it)
        }
    }

    private fun setupToolbarIcons() {
        binding.iconLeft.setOnClickListener { onCloseClicked(it) }
        binding.iconRight.setOnClickListener { onFlashClicked(it) }
    }

    private fun onDoneClicked(v: View) {
        // The result list is written into the launching intent itself, which is then returned as
        // the result under the key DETECTION_SCANNED_LIST.
        intent.putParcelableArrayListExtra(
            "DETECTION_SCANNED_LIST",
            ArrayList(finalBarcodes),
        )
        this.setResult(RESULT_OK, intent)
        finish()
    }

    private fun onClearClicked(v: View) {
        if (detectedBarcodes.isNotEmpty()) {
            detectedBarcodes.clear()
        }
        // The view model's lists are cleared in place, and the selection is reset to null.
        viewModel.barcodes.value?.clear()
        viewModel.lastBarcodes.value?.clear()
        viewModel.selectedBarcode.value = null
        // Re-wires the observers and buttons after the lists are emptied.
        setupBottomSheet()
        barcodesAdapter.notifyDataSetChanged()
        binding.bottomPanel.cancelButton.isEnabled = false
        binding.bottomPanel.confirmButton.isEnabled = false
    }

    private fun onCloseClicked(v: View) {
        finish()
    }

    private fun onFlashClicked(v: View) {
        // setFlashState applies the toggle to the camera and icon, then returns the new state to
        // store.
        flashOn = setFlashState(binding.iconRight, flashOn, camera)
    }

    private fun computeAnalysisSize() {
        // The real size includes system bars, so the chosen size follows the full panel, not the
        // app window.
        val display = windowManager.defaultDisplay
        val realSize = Point()
        display.getRealSize(realSize)
        val screenSize: Size = Size(realSize.x, realSize.y)

        val selectedSize = closestSupportedSize(screenSize)
        val preview = binding.previewView

        analysisWidth = selectedSize.width
        analysisHeight = selectedSize.height

        // Posted because the preview view has no measured width or height until layout.
        binding.previewView.post { resizePreview(selectedSize, preview) }
    }

    private fun resizePreview(selectedSize: Size, preview: PreviewView) {
        val screenSize = Size(preview.width, preview.height)
        // With a supported size of 1920x1080 and a preview of 1080x2200, 1080 is not above 2200,
        // so the preview keeps 1080x2200. Only a taller supported size replaces it.
        val size: Size = if (selectedSize.height > screenSize.height) {
            selectedSize
        } else {
            screenSize
        }
        previewWidth = size.width
        previewHeight = size.height
        preview.layoutParams.width = previewWidth
        preview.layoutParams.height = previewHeight

        // The overlay takes the analysis resolution instead of the preview size.
        binding.overlay.layoutParams.width = analysisWidth
        binding.overlay.layoutParams.height = analysisHeight
    }

    private suspend fun checkCameraPermission() {
        val err = getString(R.string.error_cameraPermission)
        // The dialog's boolean answer is awaited. A true answer opens this app's system settings
        // page, and either answer finishes the activity.
        val request = GlobalScope.async { confirmDialog(this@BarcodeScanActivity, err, "") }
        if (request.await()) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
            }
            startActivity(intent)
            finish()
        } else finish()
    }

    private fun updateBarcodeCount(size: Int?) {
        // The batch title is a format string; for example, "%d codes" with 3 gives "3 codes".
        // Without a batch configuration the text is cleared.
        val titleText = batchConfig?.textConfig?.barcodeCountTitle?.let { String.format(it, size) }
        binding.bottomPanel.messageText.text = titleText
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty grant results give a null first element, which also counts as not granted. Only
        // request code 10 is handled here.
        if (requestCode == 10 && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            MainScope().launch { checkCameraPermission() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor exists only if the posted camera setup ran.
        if (this::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        singleAnalyzer?.apply {
            try {
                // Closing the analyzer's scanner may throw IOException, which is logged under the
                // tag DalrerexSDK instead of propagating.
                this.barcodeScanner?.close()
            } catch (ioe: IOException) {
                val baseMsg = "SingleAnalyzer stop()"
                val fullMsg = buildString {
                    append(baseMsg)
                    append("\n\n")
                    append("Message:\n\n")
                    append(ioe.message)
                    append("\n\n")
                    append("StackTrace:\n\n")
                    append(ioe.stackTraceToString())
                }
                Log.e("DalrerexSDK", fullMsg)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBarcodesDetected(barcodes: List<Barcode>) {
        detectedBarcodes = barcodes as MutableList<Barcode>
        // Sorted with BarcodeTimestampComparator before being posted to the view model, which then
        // emits through barcodesLive.
        val sortedBarcodes = detectedBarcodes.sortedWith(BarcodeTimestampComparator()).toMutableList()
        viewModel.barcodes.value = sortedBarcodes
        scannerConfig?.apply {
            // Single mode reads finalBarcodes, the last barcodesLive value, not the list just
            // received. With no type filter, or when the first barcode matches the filter, that
            // barcode is returned.
            if (this.barcodeType == null || finalBarcodes.first().type == this.barcodeType) {
                val barcode = finalBarcodes.first()
                val selectType = this.barcodeType
                val intent = this@BarcodeScanActivity.intent
                intent.putExtra(
                    "DETECTION_SCANNED_LIST",
                    barcode,
                )
                this@BarcodeScanActivity.setResult(RESULT_OK, intent)
                // The activity finishes when there is no type filter, or when the barcode's type
                // equals it; success feedback follows either way.
                if (selectType != null) {
                    if (barcode.type == selectType) {
                        this@BarcodeScanActivity.finish()
                    }
                } else {
                    this@BarcodeScanActivity.finish()
                }
                if (beepOnSuccess) playBeep()
                if (vibrateOnSuccess) vibrate(this@BarcodeScanActivity)
            }
        }

        // In batch mode, feedback plays on every callback. If both configurations are set, the
        // flags come from scannerConfig.
        if (batchConfig != null) {
            val config = scannerConfig ?: batchConfig
            if (config != null) {
                if (config.beepOnSuccess) playBeep()
                if (config.vibrateOnSuccess) vibrate(this)
            }
        }
    }

    /**
     * Static fields: they outlive an instance and are shared with any code that reads them, until
     * the next onCreate replaces them.
     */
    companion object {
        var scannerConfig: BarcodeScannerConfiguration? = null
        var batchConfig: BatchBarcodeScannerConfiguration? = null
    }
}
