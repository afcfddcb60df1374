/*
 * Builds its screen in code: a vertical column of scan buttons with one text view below them. Each
 * button starts a different scan contract through a launcher. Every result, whatever the mode, is
 * turned into a list and written to the text view by show. The launchers are registered as fields,
 * so they exist before the activity starts, which registerForActivityResult requires. The SDK
 * context is set in onCreate before any button can build a configuration.
 */
package de.dalrerex.sdk.barcode.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.configuration.BatchBarcodeScannerConfiguration
import de.dalrerex.sdk.barcode.configuration.MultiBarcodeScanConfiguration
import de.dalrerex.sdk.barcode.configuration.SepaScanConfiguration
import de.dalrerex.sdk.barcode.contracts.BarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.BatchBarcodeScanResultContract
import de.dalrerex.sdk.barcode.contracts.MultiBarcodeScanResultContract
import de.dalrerex.sdk.barcode.data.Barcode

/**
 * A host app's screen: one button per scan mode, and a text that shows what came back. Without a
 * licence every contract answers at once with null or an empty list.
 */
class ExampleActivity : AppCompatActivity() {
    private lateinit var output: TextView

    /**
     * The single-scan contract yields one nullable barcode, and listOfNotNull turns it into an
     * empty or one-element list, so show handles every mode alike.
     */
    private val sepaScan = registerForActivityResult(BarcodeScanResultContract()) { barcode ->
        show(listOfNotNull(barcode))
    }
    private val batchScan = registerForActivityResult(BatchBarcodeScanResultContract()) { show(it) }
    private val multiScan = registerForActivityResult(MultiBarcodeScanResultContract()) { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configurations resolve their default texts through this context.
        DalrerexSDK.context = applicationContext
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Local helper: the views are added in call order, so the buttons appear top to bottom as
        // listed and the output text sits last.
        fun button(title: String, onClick: () -> Unit) =
            layout.addView(Button(this).apply { text = title; setOnClickListener { onClick() } })
        button("SEPA transfer") { sepaScan.launch(SepaScanConfiguration()) }
        button("Batch") { batchScan.launch(BatchBarcodeScannerConfiguration().apply { beepOnSuccess = true }) }
        button("Multi") { multiScan.launch(MultiBarcodeScanConfiguration()) }
        output = TextView(this)
        layout.addView(output)
        setContentView(layout)
    }

    private fun show(barcodes: List<Barcode>) {
        // Each barcode gets its own line with format and type, then the receiver name when a SEPA
        // payment was decoded, otherwise the display value.
        output.text = if (barcodes.isEmpty()) "No barcode" else barcodes.joinToString("\n") {
            "${it.format} ${it.type}: ${it.sepaPaymentInfo?.receiverName ?: it.displayValue}"
        }
    }
}
