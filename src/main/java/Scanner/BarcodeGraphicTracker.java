package Scanner;

import Scanner.camera.GraphicOverlay;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode while it stays in view: reports it to the listener when it first appears
 * and keeps its graphic on the overlay up to date.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final BarcodeUpdateListener mListener;

    /**
     * Receives each newly detected barcode. Called on the detector's thread, not the UI thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
                          BarcodeUpdateListener listener) {
        mOverlay = overlay;
        mGraphic = graphic;
        mListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        mGraphic.setId(id);
        mGraphic.updateItem(item);
        if (mListener != null) {
            mListener.onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        mGraphic.updateItem(item);
        if (mOverlay != null) {
            mOverlay.add(mGraphic);
        }
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        if (mOverlay != null) {
            mOverlay.remove(mGraphic);
        }
    }

    @Override
    public void onDone() {
        if (mOverlay != null) {
            mOverlay.remove(mGraphic);
        }
    }
}
