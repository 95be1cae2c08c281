package Scanner;

import Scanner.camera.GraphicOverlay;

import android.app.Activity;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker with its own graphic for each barcode the multi-processor sees. New barcodes
 * are reported to the activity when it implements BarcodeGraphicTracker.BarcodeUpdateListener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private final BarcodeGraphicTracker.BarcodeUpdateListener mListener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, Activity activity) {
        mGraphicOverlay = graphicOverlay;
        if (activity instanceof BarcodeGraphicTracker.BarcodeUpdateListener) {
            mListener = (BarcodeGraphicTracker.BarcodeUpdateListener) activity;
        } else {
            mListener = null;
        }
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mListener);
    }
}
