// Stand-in for the camera barcode-scanner fragment of the androidhive barcode reader (no registry serves it).
package info.androidhive.barcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

/**
 * Stand-in for the camera barcode-scanner fragment of the androidhive barcode reader (no registry
 * serves it). There is no camera here: the fragment hands a value to its listener (the activity
 * it is attached to) when one is given to it through onBarcodeDetected, unless scanning is paused.
 */
public class BarcodeReader extends Fragment {

    /** What the hosting activity gets from the scanner. */
    public interface BarcodeReaderListener {
        void onScannedMultiple(List<Barcode> barcodes);

        void onScanned(Barcode barcode);

        void onCameraPermissionDenied();
    }

    private BarcodeReaderListener listener;
    private boolean paused;
    private String beepSoundFile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BarcodeReaderListener) {
            listener = (BarcodeReaderListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public void setBeepSoundFile(String fileName) {
        beepSoundFile = fileName;
    }

    /** The beep of a scan; silent here (no audio device). */
    public void playBeep() {
    }

    public void pauseScanning() {
        paused = true;
    }

    public void resumeScanning() {
        paused = false;
    }

    /** Gives a scanned value to the listener, as the camera would; ignored while paused. */
    public void onBarcodeDetected(String value) {
        if (paused || listener == null || value == null) {
            return;
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        listener.onScanned(barcode);
    }
}
