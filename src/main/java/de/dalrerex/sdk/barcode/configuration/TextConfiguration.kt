/*
 * Holds the four texts shown on the scanner screen, each read from a string resource when the
 * object is built. Every text has two setters: one resolves a resource id at once through
 * DalrerexSDK.context, and the other stores literal text. Only the resolved strings are kept, so a
 * serialized copy carries the text itself, and a later locale change does not update it.
 */
package de.dalrerex.sdk.barcode.configuration

import androidx.annotation.Keep
import androidx.annotation.StringRes
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.barcode.R
import java.io.Serializable

@Keep
class TextConfiguration : Serializable {

    /**
     * Defaults resolve during construction, so DalrerexSDK.context must be set before any
     * configuration is created.
     */
    internal var clearButtonTitle =
        DalrerexSDK.context.resources.getString(R.string.clear_button_title)

    internal var finishButtonTitle =
        DalrerexSDK.context.resources.getString(R.string.finish_button_title)

    internal var barcodeCountTitle =
        DalrerexSDK.context.resources.getString(R.string.barcode_count_title)

    internal var detectionHintTitle =
        DalrerexSDK.context.resources.getString(R.string.detection_hint_title)

    /**
     * Resolves the id when called. If the id is missing from the resources, getString throws
     * instead of keeping the old title.
     */
    fun setClearButtonTitle(@StringRes textResource: Int) {
        clearButtonTitle = DalrerexSDK.context.resources.getString(textResource)
    }

    fun setClearButtonTitle(text: String) {
        clearButtonTitle = text
    }

    fun setFinishButtonTitle(@StringRes textResource: Int) {
        finishButtonTitle = DalrerexSDK.context.resources.getString(textResource)
    }

    fun setFinishButtonTitle(text: String) {
        finishButtonTitle = text
    }

    fun setBarcodeCountTitle(@StringRes textResource: Int) {
        barcodeCountTitle = DalrerexSDK.context.resources.getString(textResource)
    }

    fun setBarcodeCountTitle(text: String) {
        barcodeCountTitle = text
    }

    fun setDetectionHintTitle(textResource: Int) {
        detectionHintTitle = DalrerexSDK.context.resources.getString(textResource)
    }

    fun setDetectionHintTitle(text: String) {
        detectionHintTitle = text
    }
}
