package ru.cyvino.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import ru.cyvino.utils.MALogger;

/**
 * Shows the camera preview. While the camera is enabled, a tap on the preview focuses; the owner
 * disables it while a picture is taken.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private Camera.PreviewCallback mPreviewCallback;
    private boolean cameraEnabled;

    public CameraPreview(Context context, Camera camera, FrameLayout parent, Camera.PreviewCallback previewCallback) {
        super(context);
        mCamera = camera;
        mPreviewCallback = previewCallback;
        getHolder().addCallback(this);
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        setPreviewSize(width, height);
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            MALogger.logException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cameraEnabled && event.getAction() == MotionEvent.ACTION_UP) {
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                MALogger.logException(e);
            }
        }
        return true;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            if (mPreviewCallback != null) {
                mCamera.setPreviewCallback(mPreviewCallback);
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            MALogger.ef("Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Takes the supported preview size whose ratio is nearest to the view's. The preview is turned
     * by 90 degrees, so the view's height is compared with the sizes' width.
     */
    private void setPreviewSize(int width, int height) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size best = null;
            double ratio = (double) height / width;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (best == null || Math.abs((double) size.width / size.height - ratio)
                        < Math.abs((double) best.width / best.height - ratio)) {
                    best = size;
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                mCamera.setParameters(params);
            }
        } catch (RuntimeException e) {
            MALogger.logException(e);
        }
    }
}
