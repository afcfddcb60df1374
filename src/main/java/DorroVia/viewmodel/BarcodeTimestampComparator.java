package DorroVia.viewmodel;

import de.dalrerex.sdk.barcode.data.Barcode;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders barcodes by timestamp, newest first.
 */
public final class BarcodeTimestampComparator implements Comparator {
    public BarcodeTimestampComparator() {
    }

    @Override
    public final int compare(Object a, Object b) {
        Barcode b2 = (Barcode) b;
        Long timestampB = b2 != null ? b2.getTimestamp() : null;
        Barcode a2 = (Barcode) a;
        Long timestampA = a2 != null ? a2.getTimestamp() : null;
        // Passing b before a reverses the order. compareValues treats null as smallest, so null
        // barcodes or timestamps sort last. Casts throw on non-Barcode elements.
        return ComparisonsKt.compareValues(timestampB, timestampA);
    }
}
