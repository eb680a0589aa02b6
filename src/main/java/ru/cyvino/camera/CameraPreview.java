package ru.cyvino.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import ru.cyvino.utils.MALogger;
import ru.cyvino.widget.BarcodeView;

/**
 * Shows the camera preview as BarcodeView does. While the camera is enabled, a tap on the preview
 * focuses; the owner disables it while a picture is taken.
 */
public class CameraPreview extends BarcodeView {
    private Camera mCamera;
    private boolean cameraEnabled;

    public CameraPreview(Context context, Camera camera, FrameLayout parent, Camera.PreviewCallback previewCallback) {
        super(context, camera, parent, previewCallback);
        mCamera = camera;
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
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
}
