package Scanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a camera preview and feeds its frames to a detector on a background thread. Frames
 * arriving while the detector is busy replace the one still waiting, so detection always works
 * on the newest frame.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    private static final int BUFFER_COUNT = 3;

    private final Context mContext;
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private final Detector<?> mDetector;
    private FrameProcessor mFrameProcessor;
    private Thread mProcessingThread;
    private boolean mReleased;

    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    // Set while the camera is open; read by the processing thread.
    private volatile Size mPreviewSize;
    private volatile int mRotation = Frame.ROTATION_0;

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            mCameraSource = new CameraSource(context, detector);
        }

        /** Selects the camera: CAMERA_FACING_BACK (the default) or CAMERA_FACING_FRONT. */
        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            mCameraSource.mFacing = facing;
            return this;
        }

        /** The supported preview size nearest to this one is used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        /** The supported frame rate range nearest to this rate is used. */
        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode; null, or a mode the camera does not support, leaves the
         * camera's default.
         */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode; null, or a mode the camera does not support, leaves the
         * camera's default.
         */
        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts sending frames to
     * the detector.
     *
     * @throws IOException if the camera cannot be opened or started, or this source was released.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (surfaceHolder == null) {
            throw new IOException("No surface holder supplied.");
        }
        synchronized (mCameraLock) {
            if (mReleased) {
                throw new IOException("Camera source has been released.");
            }
            if (mCamera != null) {
                return this;
            }
            FrameProcessor processor = new FrameProcessor();
            Camera camera = openCamera(processor);
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                closeCamera(camera);
                throw e instanceof IOException ? (IOException) e
                        : new IOException("Could not start camera preview.", e);
            }
            mCamera = camera;
            mFrameProcessor = processor;
            mProcessingThread = new Thread(processor, "CameraSource frames");
            mProcessingThread.start();
            return this;
        }
    }

    /**
     * Stops the preview and frame processing and closes the camera. The source can be started
     * again afterwards.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                mFrameProcessor.setActive(false);
            }
            if (mProcessingThread != null) {
                try {
                    // Bounded, so a detector callback that is stuck cannot hang the caller.
                    mProcessingThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mProcessingThread = null;
            }
            mFrameProcessor = null;
            if (mCamera != null) {
                closeCamera(mCamera);
                mCamera = null;
            }
            mPreviewSize = null;
        }
    }

    /**
     * Stops the camera and releases the detector. Later start calls throw IOException.
     */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            if (!mReleased) {
                mReleased = true;
                try {
                    mDetector.release();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Failed to release detector.", e);
                }
            }
        }
    }

    /**
     * Zooms in for a scale above 1 and out for a scale below 1.
     *
     * @return the new zoom index, or 0 when the camera is not open or cannot zoom.
     */
    public int doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return 0;
            }
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (!parameters.isZoomSupported()) {
                    Log.w(TAG, "Zoom is not supported on this device.");
                    return 0;
                }
                int maxZoom = parameters.getMaxZoom();
                int currentZoom = parameters.getZoom();
                // A pinch step changes the zoom by its share of the whole range, and by at least
                // one step so that small pinches still move.
                int zoom = currentZoom;
                if (scale > 1) {
                    zoom = currentZoom + Math.max(1, Math.round((scale - 1) * maxZoom));
                } else if (scale < 1) {
                    zoom = currentZoom - Math.max(1, Math.round((1 - scale) * maxZoom));
                }
                zoom = Math.max(0, Math.min(maxZoom, zoom));
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
                return zoom;
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed to zoom.", e);
                return 0;
            }
        }
    }

    /** The size of the preview frames while the camera is open, otherwise null. */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /** CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
    public int getCameraFacing() {
        return mFacing;
    }

    private Camera openCamera(FrameProcessor processor) throws IOException {
        int cameraId = findCameraId(mFacing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera.", e);
        }
        if (camera == null) {
            throw new IOException("Could not open camera.");
        }
        try {
            configure(camera, cameraId, processor);
        } catch (RuntimeException e) {
            closeCamera(camera);
            throw new IOException("Could not configure camera.", e);
        }
        return camera;
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void configure(Camera camera, int cameraId, FrameProcessor processor) {
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (mFocusMode != null) {
            if (contains(parameters.getSupportedFocusModes(), mFocusMode)) {
                parameters.setFocusMode(mFocusMode);
            } else {
                Log.i(TAG, "Focus mode " + mFocusMode + " is not supported on this device.");
            }
        }
        if (mFlashMode != null) {
            if (contains(parameters.getSupportedFlashModes(), mFlashMode)) {
                parameters.setFlashMode(mFlashMode);
            } else {
                Log.i(TAG, "Flash mode " + mFlashMode + " is not supported on this device.");
            }
        }
        camera.setParameters(parameters);

        Camera.Size actual = camera.getParameters().getPreviewSize();
        int width = actual != null ? actual.width : mRequestedPreviewWidth;
        int height = actual != null ? actual.height : mRequestedPreviewHeight;
        mPreviewSize = new Size(width, height);

        setRotation(camera, cameraId);

        camera.setPreviewCallbackWithBuffer(processor);
        int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
    }

    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedPreviewWidth)
                    + Math.abs(size.height - mRequestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] chooseFpsRange(List<int[]> ranges) {
        // The camera reports frame rates scaled by 1000.
        int target = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges == null) return null;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean contains(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    /**
     * Turns the preview to match the display and records how far frames must be rotated for the
     * detector to see them upright.
     */
    private void setRotation(Camera camera, int cameraId) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && windowManager.getDefaultDisplay() != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored, so the display turns the other way.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }

    private static void closeCamera(Camera camera) {
        try {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to stop camera preview.", e);
        }
        try {
            camera.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to release camera.", e);
        }
    }

    private static void returnBuffer(Camera camera, byte[] data) {
        try {
            camera.addCallbackBuffer(data);
        } catch (RuntimeException e) {
            // The camera was released meanwhile; the buffer is no longer needed.
        }
    }

    /**
     * Takes preview frames from the camera and hands the newest one to the detector on its own
     * thread.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        private final Object mLock = new Object();
        private boolean mActive = true;
        private byte[] mPendingData;
        private Camera mPendingCamera;
        private int mFrameId;

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                mLock.notifyAll();
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) return;
            synchronized (mLock) {
                if (mPendingData != null) {
                    // The detector has not taken the previous frame, so it is dropped.
                    returnBuffer(mPendingCamera, mPendingData);
                }
                mPendingData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingData;
                    camera = mPendingCamera;
                    mPendingData = null;
                    mPendingCamera = null;
                }
                try {
                    Size size = mPreviewSize;
                    if (size != null) {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                                .setId(mFrameId++)
                                .setTimestampMillis(SystemClock.elapsedRealtime())
                                .setRotation(mRotation)
                                .build();
                        mDetector.receiveFrame(frame);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Detector failed on a frame.", e);
                } finally {
                    returnBuffer(camera, data);
                }
            }
        }
    }
}
