/*
 * Holds three LiveData slots for a barcode screen: the barcode list, a list of last barcodes, and
 * the selected barcode. Each slot is reachable through two field names that point to one
 * MutableLiveData object. A value set through either name therefore reaches observers of both.
 * Every slot starts with no value until something sets it.
 */
package DorroVia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.dalrerex.sdk.barcode.data.Barcode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class BarcodeViewModel extends ViewModel {
    @NotNull
    public final MutableLiveData<List<Barcode>> barcodes;
    @NotNull
    public final MutableLiveData<List<Barcode>> barcodesLive;
    @NotNull
    public final MutableLiveData<List<Barcode>> lastBarcodes;
    @NotNull
    public final MutableLiveData<List<Barcode>> lastBarcodesLive;
    @NotNull
    public final MutableLiveData<Barcode> selectedBarcode;
    @NotNull
    public final MutableLiveData<Barcode> selectedBarcodeLive;

    public BarcodeViewModel() {
        // The paired fields must share this one instance; giving either its own new
        // MutableLiveData would leave observers of the other without updates.
        MutableLiveData<List<Barcode>> barcodesData = new MutableLiveData<>();
        barcodes = barcodesData;
        barcodesLive = barcodesData;
        MutableLiveData<List<Barcode>> lastBarcodesData = new MutableLiveData<>();
        lastBarcodes = lastBarcodesData;
        lastBarcodesLive = lastBarcodesData;
        MutableLiveData<Barcode> selectedBarcodeData = new MutableLiveData<>();
        selectedBarcode = selectedBarcodeData;
        selectedBarcodeLive = selectedBarcodeData;
    }
}
