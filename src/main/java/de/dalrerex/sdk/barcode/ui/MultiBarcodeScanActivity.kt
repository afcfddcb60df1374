/*
 * Runs a full-screen camera scan that collects several barcodes at once and returns them to the
 * caller. onCreate reads the scan configuration from the launching intent into a shared companion
 * field and binds the layout by hand. It then sizes the analysis stream from the display and posts
 * startCamera, which binds a preview and an ImageAnalysis running BarcodeAnalyzer on one
 * background thread. Detections arrive in onBarcodesDetected and are sorted into the view model.
 * The view model's barcodesLive feeds both the bottom-sheet list, with its count and buttons, and
 * finalBarcodes, which Finish returns under "DETECTION_SCANNED_LIST" with RESULT_OK.
 */
package de.dalrerex.sdk.barcode.ui

import DorroVia.analyzer.BarcodeAnalyzer
import DorroVia.databinding.MultiBarcodeBinding
import DorroVia.databinding.ResultListBinding
import DorroVia.camera.CameraControlActivity
import DorroVia.convert.MlkitBarcodeConverter
import DorroVia.listener.BarcodeListener
import DorroVia.scan.BarcodeAdapter
import DorroVia.scan.BarcodeItemDeleter
import DorroVia.scan.FinishMultiScanCoroutine
import DorroVia.scan.confirmDialog
import DorroVia.util.closestSupportedSize
import DorroVia.util.getSerializableExtraCompat
import DorroVia.util.playBeep
import DorroVia.util.requestCameraPermission
import DorroVia.util.vibrate
import DorroVia.viewmodel.BarcodeTimestampComparator
import DorroVia.viewmodel.BarcodeViewModel
import android.annotation.SuppressLint
import android.app.Activity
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
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.data.Barcode
import de.dalrerex.sdk.barcode.graphic.GraphicMultiOverlay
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

class MultiBarcodeScanActivity : CameraControlActivity(), BarcodeListener {
    /**
     * Assigned by hand in onCreate; every method touching views relies on it, so onCreate must set
     * it before computeAnalysisSize and observeBarcodeList run.
     */
    internal lateinit var binding: MultiBarcodeBinding
    internal val viewModel: BarcodeViewModel by viewModels()
    /**
     * Refreshed from each non-null barcodesLive value in observeBarcodeList; onFinishClicked
     * returns it, so it stays empty until the view model first emits.
     */
    private var finalBarcodes: List<Barcode> = emptyList()
    /**
     * Replaced by the list passed to onBarcodesDetected and emptied by onClearClicked.
     */
    internal var detectedBarcodes = mutableListOf<Barcode>()
    internal lateinit var barcodesAdapter: BarcodeAdapter
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private var camera: Camera? = null
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var multiAnalyzer: BarcodeAnalyzer
    /**
     * Analysis size chosen in computeAnalysisSize. bindCamera uses it for the aspect-ratio choice
     * and the ImageAnalysis resolution, and layoutPreview uses it for the overlay. Both values
     * stay 0 until computeAnalysisSize runs.
     */
    private var targetWidth = 0
    private var targetHeight = 0
    /**
     * Size applied to previewView's layout params in layoutPreview.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Torch state, replaced by whatever setFlashState returns on each tap.
     */
    private var flashEnabled = false

    companion object {
        /**
         * Static, so it is shared by every instance and outlives the activity. Each onCreate
         * overwrites it, and reading it before any onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var multiBarcodeScanConfiguration: MultiBarcodeScanConfiguration
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestCameraPermission()

        // The key is the KClass's toString(), so the caller must put the configuration under that
        // same string.
        multiBarcodeScanConfiguration = intent.getSerializableExtraCompat(
            MultiBarcodeScanConfiguration::class.toString(),
            MultiBarcodeScanConfiguration::class.java
        )

        // Bind the layout's views; every one of them is required
        fun missingView(parent: View, id: Int) =
            NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))

        // Inflated without a parent. Each lookup below throws the NullPointerException built by
        // missingView, naming the absent resource, so a layout lacking any of these IDs fails here
        // in onCreate.
        val rootView = this.layoutInflater.inflate(R.layout.activity_multi_barcode_scan, null, false)
        val bottomSheetView = ViewBindings.findChildViewById<View>(rootView, R.id.bottomSheet)
            ?: throw missingView(rootView, R.id.bottomSheet)
        val barcodesRecyclerview =
            ViewBindings.findChildViewById<RecyclerView>(bottomSheetView, R.id.barcodes_recyclerview)
                ?: throw missingView(bottomSheetView, R.id.barcodes_recyclerview)
        // This one ConstraintLayout fills both the root slot and the contentLayout slot of
        // ResultListBinding.
        val bottomSheetLayout = bottomSheetView as ConstraintLayout
        val clearButton = ViewBindings.findChildViewById<Button>(bottomSheetView, R.id.clear_text_bottom_sheet)
            ?: throw missingView(bottomSheetView, R.id.clear_text_bottom_sheet)
        val codesText =
            ViewBindings.findChildViewById<AppCompatTextView>(bottomSheetView, R.id.codes_text_bottom_sheet)
                ?: throw missingView(bottomSheetView, R.id.codes_text_bottom_sheet)
        val doneButton = ViewBindings.findChildViewById<Button>(bottomSheetView, R.id.done_text_bottom_sheet)
            ?: throw missingView(bottomSheetView, R.id.done_text_bottom_sheet)
        val resultPanel = ResultListBinding(
            bottomSheetLayout, barcodesRecyclerview, bottomSheetLayout, clearButton, codesText, doneButton
        )
        val closeIcon = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.btn_close_icon_toolbar)
            ?: throw missingView(rootView, R.id.btn_close_icon_toolbar)
        val flashIcon = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.btn_flash_icon_toolbar)
            ?: throw missingView(rootView, R.id.btn_flash_icon_toolbar)
        val overlay = ViewBindings.findChildViewById<GraphicMultiOverlay>(rootView, R.id.multi_graphic_overlay)
            ?: throw missingView(rootView, R.id.multi_graphic_overlay)
        val previewView = ViewBindings.findChildViewById<PreviewView>(rootView, R.id.preview_view)
            ?: throw missingView(rootView, R.id.preview_view)
        // The toolbar is only checked for presence; it is not kept in the binding.
        ViewBindings.findChildViewById<Toolbar>(rootView, R.id.toolbar)
            ?: throw missingView(rootView, R.id.toolbar)
        val txtPointer = ViewBindings.findChildViewById<AppCompatTextView>(rootView, R.id.txt_pointer)
            ?: throw missingView(rootView, R.id.txt_pointer)
        val view = rootView as CoordinatorLayout
        binding = MultiBarcodeBinding(view, resultPanel, closeIcon, flashIcon, overlay, previewView, txtPointer)

        setContentView(view)
        // This must come after binding is set, because it reads binding.previewView. It must also
        // come before startCamera, which is posted later and reads the target size stored here.
        computeAnalysisSize()
        initToolbarIcons(binding)
        // The result is not kept; the call throws IllegalArgumentException if contentLayout is not
        // a child of a CoordinatorLayout with a BottomSheetBehavior.
        BottomSheetBehavior.from(binding.resultPanel.contentLayout)
        barcodesAdapter = BarcodeAdapter(BarcodeItemDeleter(this))
        binding.resultPanel.resultList.adapter = barcodesAdapter
        binding.resultPanel.resultList.layoutManager = LinearLayoutManager(this)

        binding.resultPanel.contentLayout.visibility = View.VISIBLE

        val config = multiBarcodeScanConfiguration
        val texts = config.textConfig
        binding.resultPanel.cancelButton.text = texts.clearButtonTitle
        binding.resultPanel.confirmButton.text = texts.finishButtonTitle
        binding.statusText.text = texts.detectionHintTitle

        bindAdapterObservers(binding)
        // Buttons start disabled and the count starts at 0. This holds until barcodesLive delivers
        // a value, which LiveData does only once the activity is started.
        binding.resultPanel.cancelButton.isEnabled = false
        binding.resultPanel.confirmButton.isEnabled = false
        updateBarcodeCount(binding, 0)
        observeBarcodeList()
    }

    private fun observeBarcodeList() {
        // Posting waits until previewView is attached, because bindCamera reads
        // previewView.display for the rotation.
        binding.previewView.post { startCamera() }
        viewModel.barcodesLive.observe(this) { barcodes ->
            if (barcodes != null) {
                finalBarcodes = MlkitBarcodeConverter.copyBarcodeList(barcodes)
            }
        }
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    internal fun bindAdapterObservers(binding: MultiBarcodeBinding) {
        // Runs for every non-null barcodesLive value, alongside the observer in
        // observeBarcodeList. For example, a list of 3 shows the count 3 and enables clear and
        // finish, while an empty list disables both.
        viewModel.barcodesLive.observe(this) { barcodeList ->
            if (barcodeList != null) {
                barcodesAdapter.submitList(barcodeList)
                barcodesAdapter.notifyDataSetChanged()

                updateBarcodeCount(binding, barcodeList.size)

                if (barcodeList.size == 0) {
                    binding.resultPanel.cancelButton.isEnabled = false
                    binding.resultPanel.confirmButton.isEnabled = false
                } else {
                    binding.resultPanel.cancelButton.isEnabled = true
                    binding.resultPanel.confirmButton.isEnabled = true
                }
            }
        }

        binding.resultPanel.confirmButton.setOnClickListener {
            onFinishClicked(it)
        }

        binding.resultPanel.cancelButton.setOnClickListener {
            onClearClicked(binding, it)
        }
    }

    private fun onFinishClicked(view: View) {
        // The launching intent is reused, so the result carries every extra it was started with
        // plus the scanned list.
        // putParcelableArrayListExtra takes an ArrayList, so the list is wrapped. The caller reads
        // the result under the key "DETECTION_SCANNED_LIST".
        val finalBarcodesArray = ArrayList(finalBarcodes) // Konvertiere die finalen Daten in das gewünschte Format
        intent.putParcelableArrayListExtra("DETECTION_SCANNED_LIST", finalBarcodesArray)
        // setResult comes before finish so the caller receives RESULT_OK with the extended intent.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onClearClicked(binding: MultiBarcodeBinding, view: View) {
        if(detectedBarcodes.isNotEmpty())
            detectedBarcodes.clear()
        // These lists are emptied in place and no new value is assigned, so the button states are
        // set directly at the end rather than left to the barcodesLive observer.
        viewModel.barcodes.value?.clear()
        viewModel.lastBarcodes.value?.clear()
        viewModel.selectedBarcode.value = null

        bindAdapterObservers(this.binding)
        barcodesAdapter.notifyDataSetChanged()
        binding.resultPanel.cancelButton.isEnabled = false
        binding.resultPanel.confirmButton.isEnabled = false
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onFlashClicked(binding: MultiBarcodeBinding, view: View) {
        // The returned state is stored, so the next tap toggles from it.
        flashEnabled = setFlashState(binding.flashIcon, flashEnabled, camera)
    }

    private fun initToolbarIcons(binding: MultiBarcodeBinding) {
        binding.closeIcon.setOnClickListener { onCloseClicked(it) }
        binding.flashIcon.setOnClickListener { onFlashClicked(binding, it) }
    }

    override fun onBarcodesDetected(barcodes: List<Barcode>) {
        detectedBarcodes = barcodes as MutableList<Barcode>
        if (detectedBarcodes.isEmpty())
            detectedBarcodes.addAll(barcodes)
        // The view model gets a new list sorted by BarcodeTimestampComparator, so the shown order
        // does not depend on the order the analyzer reported.
        viewModel.barcodes.value = barcodes.sortedWith(BarcodeTimestampComparator())
            .toMutableList()

        val config = multiBarcodeScanConfiguration
        // Beep and vibration fire on every detection callback, not once per new barcode.
        if (config.beepOnSuccess) {
            playBeep()
        }
        if (config.vibrateOnSuccess) {
            vibrate(this)
        }
    }

    // Handle permission request results
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults, as when the request is interrupted, gives null. The check below
        // treats that as a denial, just like an explicit refusal.
        val grantState = grantResults.firstOrNull()

        // Only request code 10 is handled, and a grant needs no action here.
        if (requestCode == 10 && grantState != PackageManager.PERMISSION_GRANTED) {
            // handleCameraPermissionDenied suspends on the dialog, so it needs a coroutine;
            // MainScope keeps that coroutine on the main thread.
            MainScope().launch {
                handleCameraPermissionDenied()
            }
        }
    }

    private suspend fun handleCameraPermissionDenied() {
        val error = getString(R.string.error_cameraPermission)

        // The dialog's Boolean answer only decides whether the app's system details page is opened
        // first; the activity finishes in both branches. The package name comes from
        // DalrerexSDK.context rather than this activity.
        if (GlobalScope.async { confirmDialog(this@MultiBarcodeScanActivity, error, "") }.await()) {
            Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", DalrerexSDK.context.packageName, null)
                startActivity(this)
            }
            finish()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The executor and analyzer exist only once startCamera and bindCamera have run. The
        // isInitialized checks therefore cover an activity destroyed before the camera started,
        // for example after a denied permission.
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }

        if (::multiAnalyzer.isInitialized) {
            try {
                // A failure while closing the scanner is only logged, so destruction continues.
                multiAnalyzer.scanner?.close()
            } catch (e: IOException) {
                Log.e(
                    "DalrerexSDK",
                    "MultiAnalyzer stop()\n\nMessage:\n\n${e.message}\n\nStackTrace:\n\n${e.stackTraceToString()}"
                )
            }
        }
    }

    @SuppressLint("UnsafeOptInUsageError", "NewApi")
    private fun startCamera() {

        /** This process requires the provider to be initialized in an executor to retrieve data. Once initialized, the bindCamera function is called. */
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // Shut down in onDestroy. ImageAnalysis runs the analyzer on this single thread, so frames
        // are analysed one at a time.
        cameraExecutor = Executors.newSingleThreadExecutor()
        val previewView = binding.previewView
        // The listener runs on the main thread once the provider future completes, so the get()
        // calls in bindCamera return at once or throw.
        cameraProviderFuture.addListener(
            { bindCamera(cameraProviderFuture, previewView) },
            ContextCompat.getMainExecutor(this)
        )
    }

    /** Load camera preview and analysis with required configuration parameters. */
    private fun bindCamera(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        previewView: PreviewView
    ) {
        try {
            // The local future shadows the field in startCamera; storing it here makes the field
            // the one actually used.
            this.cameraProviderFuture = cameraProviderFuture

            val aspectRatio =
                max(targetWidth, targetHeight).toDouble() / min(
                    targetWidth,
                    targetHeight
                )
            // For example, 1080x2400 gives 2.22, which is 0.89 away from 4:3 and 0.44 from 16:9,
            // so 16:9 is chosen. 1440x1080 gives 1.33, so 4:3 is chosen. An exact tie goes to 4:3.
            val aspectRatioTarget = if (abs(aspectRatio - 4.0 / 3) <=
                abs(aspectRatio - 16.0 / 9)
            ) {
                AspectRatio.RATIO_4_3  // Preview at 4:3 if that deviates less from the phone
            } else {
                AspectRatio.RATIO_16_9
            }
            // display is non-null only while the view is attached. A null here throws, and the
            // catch-all below ends the scan.
            val display = previewView.display
            val rotation = display.rotation

            val preview = Preview.Builder()
                .setTargetAspectRatio(aspectRatioTarget)
                .setTargetRotation(rotation)
                .build()

            preview.setSurfaceProvider(binding.previewView.surfaceProvider)

            val config = multiBarcodeScanConfiguration

            // Rebuilt on each bind; onDestroy closes its scanner.
            multiAnalyzer =
                BarcodeAnalyzer(
                    config, binding.overlay, this, viewModel, binding.previewView, this
                )
            val imageAnalysis =
                ImageAnalysis.Builder()
                    .setTargetResolution(Size(targetWidth, targetHeight))
                    .setTargetRotation(rotation)
                    .build()
            imageAnalysis.setAnalyzer(cameraExecutor, multiAnalyzer)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Observers on any previous camera's state are dropped and all use cases unbound
            // first, so a repeated bind does not add a second preview and analysis.
            camera?.cameraInfo?.cameraState?.removeObservers(this)
            this.cameraProviderFuture.get().unbindAll()
            // Bound to this activity's lifecycle, so CameraX opens and closes the camera as the
            // activity starts and stops.
            camera = this.cameraProviderFuture.get().bindToLifecycle(
                this,
                cameraSelector, preview, imageAnalysis
            )

            attachTouchListener(binding.previewView, camera)

        } catch (e: ExecutionException) {
            // The camera provider could not be obtained, so the scan ends with the error as below.
            val error = getString(R.string.error_loading_page)
            // Each exception type gets its own prefix in the debug text, but every branch hands
            // the same user-facing error to FinishMultiScanCoroutine.
            val debugString = "FragmentScan startCamera() ExecutionException: " + e.message
            MainScope().launch {
                FinishMultiScanCoroutine(this@MultiBarcodeScanActivity, error, debugString).execute()
            }
        } catch (e: InterruptedException) {
            // Thrown by get() if the waiting thread is interrupted; it takes the same exit path.
            val error = getString(R.string.error_loading_page)
            val debugString = "FragmentScan startCamera() InterruptedException: " + e.message
            MainScope().launch {
                FinishMultiScanCoroutine(this@MultiBarcodeScanActivity, error, debugString).execute()
            }
        } catch (e: Exception) {
            // Any other failure takes the same exit path, such as a null display or a use-case
            // combination bindToLifecycle rejects.
            val error = getString(R.string.error_loading_page)
            val debugString = "FragmentScan startCamera() Exception: " + e.message
            MainScope().launch {
                FinishMultiScanCoroutine(this@MultiBarcodeScanActivity, error, debugString).execute()
            }
        }
    }

    private fun layoutPreview(
        analysisSize: Size,
        previewView: PreviewView,
        overlay: GraphicMultiOverlay
    ) {

        // The measured size reads as 0 until the view is laid out, which is why
        // computeAnalysisSize posts this call.
        val viewSize = Size(previewView.width, previewView.height)

        // The view's size is used unless the analysis size is taller
        val previewSize = if (analysisSize.height <= viewSize.height) {
            // Only heights are compared. A view of 1080x2200 with analysis 1080x1920 keeps
            // 1080x2200. Analysis at 1440x2560 is taller than 2200, so the preview takes
            // 1440x2560.
            viewSize
        } else {
            analysisSize
        }

        previewWidth = previewSize.width
        previewHeight = previewSize.height

        previewView.layoutParams.width = previewWidth
        previewView.layoutParams.height = previewHeight

        // The overlay always gets the analysis size, so it can differ from the preview whenever
        // the view's own size was kept.
        overlay.layoutParams.width = targetWidth
        overlay.layoutParams.height = targetHeight
    }

    /** Update the number of detected barcodes. */
    private fun updateBarcodeCount(
        binding: MultiBarcodeBinding,
        barcodeCount: Int?
    ) {
        val texts = multiBarcodeScanConfiguration.textConfig
        val template = texts?.barcodeCountTitle
        // For example, the template "%d barcodes" with a count of 3 gives "3 barcodes". Without a
        // template the text is cleared.
        val text = if (template != null) String.format(template, barcodeCount) else null
        binding.resultPanel.messageText.text = text
    }

    /** Compute target analysis size: the supported size closest to the display's real size. */
    private fun computeAnalysisSize() {
        // getRealSize includes the areas under the system bars, so this is the full display size.
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        val screenSize = Size(point.x, point.y)
        val analysisSize = closestSupportedSize(screenSize)
        val previewView = binding.previewView
        val overlay = binding.overlay

        // Set synchronously, so bindCamera, which runs only after the posted startCamera, reads
        // the chosen size.
        targetWidth = analysisSize.width
        targetHeight = analysisSize.height

        // Posted so that layoutPreview reads previewView's measured width and height after layout
        // rather than zeros.
        previewView.post {
            layoutPreview(
                analysisSize,
                previewView,
                overlay
            )
        }
    }

}
