package Scanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A view drawn over the camera preview that holds a set of graphics. Graphics use coordinates of
 * the camera preview frame; the overlay scales them to its own size when drawing.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private final Set<T> mGraphics = new LinkedHashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;

    /**
     * One item drawn on the overlay, in preview frame coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay<?> mOverlay;

        public Graphic(GraphicOverlay<?> overlay) {
            mOverlay = overlay;
        }

        /**
         * Draws the graphic on the overlay's canvas, using the scale and translate helpers to map
         * preview coordinates to view coordinates.
         */
        public abstract void draw(Canvas canvas);

        /** Scales a horizontal length from preview to view coordinates. */
        public float scaleX(float horizontal) {
            return mOverlay == null ? horizontal : horizontal * mOverlay.mWidthScaleFactor;
        }

        /** Scales a vertical length from preview to view coordinates. */
        public float scaleY(float vertical) {
            return mOverlay == null ? vertical : vertical * mOverlay.mHeightScaleFactor;
        }

        /** Maps an x coordinate from preview to view coordinates, mirrored for the front camera. */
        public float translateX(float x) {
            if (mOverlay != null && mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** Maps a y coordinate from preview to view coordinates. */
        public float translateY(float y) {
            return scaleY(y);
        }

        /** Asks the overlay to redraw; safe to call from any thread. */
        public void postInvalidate() {
            if (mOverlay != null) {
                mOverlay.postInvalidate();
            }
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes all graphics. */
    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /** Adds a graphic; adding one already present has no effect. */
    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /** Removes a graphic. */
    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /** Returns a snapshot of the current graphics. */
    public List<T> getGraphics() {
        synchronized (mLock) {
            return new ArrayList<>(mGraphics);
        }
    }

    public float getWidthScaleFactor() {
        return mWidthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return mHeightScaleFactor;
    }

    /**
     * Sets the size of the preview frames the graphics refer to and the camera facing, which
     * decides whether x coordinates are mirrored.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<T> graphics;
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            graphics = new ArrayList<>(mGraphics);
        }
        for (T graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
