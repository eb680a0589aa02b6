package ru.cyvino.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import ru.cyvino.utils.MALogger;

/**
 * The camera preview of the barcode scanner. Once its surface is ready it shows the camera's
 * preview, in the preview size whose shape is nearest the frame's, and hands every preview frame
 * to the scanner's callback. The owner opens, stops and releases the camera.
 */
public class BarcodeView extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final FrameLayout frame;
    private final Camera.PreviewCallback previewCallback;

    public BarcodeView(Context context, Camera camera, FrameLayout frame, Camera.PreviewCallback previewCallback) {
        super(context);
        this.camera = camera;
        this.frame = frame;
        this.previewCallback = previewCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            MALogger.logException(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            // The display is turned by 90 degrees, so the camera's width runs along the frame's
            // height.
            float frameRatio = (float) frame.getHeight() / Math.max(frame.getWidth(), 1);
            Camera.Size best = parameters.getPreviewSize();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (Math.abs((float) size.width / size.height - frameRatio)
                        < Math.abs((float) best.width / best.height - frameRatio)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (Exception e) {
            MALogger.logException(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
