package Scanner;

import Scanner.camera.GraphicOverlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the bounding box of one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint mRectPaint;
    private volatile Barcode mBarcode;
    private int mId;

    BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /** Returns the barcode last given to this graphic, or null before the first update. */
    public Barcode getBarcode() {
        return mBarcode;
    }

    /** Sets the barcode to draw and asks the overlay to redraw. */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = mBarcode;
        if (barcode == null) return;
        Rect box = barcode.getBoundingBox();
        RectF rect = new RectF(translateX(box.left), translateY(box.top),
                translateX(box.right), translateY(box.bottom));
        // Mirrored coordinates swap left and right, so the rect is sorted before drawing.
        rect.sort();
        canvas.drawRect(rect, mRectPaint);
    }
}
