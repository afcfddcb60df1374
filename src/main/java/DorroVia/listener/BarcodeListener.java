/*
 * Callback that receives detected barcodes as a list declared not null.
 */
package DorroVia.listener;

import de.dalrerex.sdk.barcode.data.Barcode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BarcodeListener {
    void onBarcodesDetected(@NotNull List<Barcode> barcodes);
}
