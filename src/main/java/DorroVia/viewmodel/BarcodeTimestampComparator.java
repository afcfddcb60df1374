package DorroVia.viewmodel;

import de.dalrerex.sdk.barcode.data.Barcode;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders barcodes by timestamp, newest first.
 */
public final class BarcodeTimestampComparator implements Comparator<Barcode> {
    @Override
    public final int compare(Barcode a, Barcode b) {
        Long timestampB = b != null ? b.getTimestamp() : null;
        Long timestampA = a != null ? a.getTimestamp() : null;
        // Passing b before a reverses the order. compareValues treats null as smallest, so null
        // barcodes or timestamps sort last.
        return ComparisonsKt.compareValues(timestampB, timestampA);
    }
}
