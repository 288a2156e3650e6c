package com.mibebex.ovbtools.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the live picture of the camera handed over by setCamera, turned to match the display.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Activity activity;
    private Camera camera;
    private int orientation;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes over the camera and turns its preview the way PhotoFragment turns the picture: front
     * cameras add the display rotation, back cameras subtract it.
     */
    public void setCamera(Camera camera, int cameraID) {
        stopPreview();
        this.camera = camera;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        int degrees = 0;
        if (activity != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            orientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(orientation);
        startPreview();
    }

    public int getOrientation() {
        return orientation;
    }

    public void startPreview() {
        if (camera == null || getHolder().getSurface() == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.d("camera", "preview failed: " + e.getMessage());
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void stopPreviewAndFreeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Focuses, then runs the capture; without a camera or autofocus the capture runs at once.
     */
    public void prepareCapture(final Runnable capture) {
        if (camera == null) {
            capture.run();
            return;
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    capture.run();
                }
            });
        } catch (RuntimeException e) {
            capture.run();
        }
    }

    /**
     * The centred part of the image that the preview showed: the largest rect with the preview's
     * aspect ratio, held the same way (portrait or landscape) as the image.
     */
    public static Rect getPreviewRectInImage(Rect image, Rect preview) {
        double longSide = Math.max(preview.width(), preview.height());
        double shortSide = Math.min(preview.width(), preview.height());
        double aspect = image.height() > image.width() ? shortSide / longSide : longSide / shortSide;
        int width = image.width();
        int height = (int) Math.round(width / aspect);
        if (height > image.height()) {
            height = image.height();
            width = (int) Math.round(height * aspect);
        }
        int left = image.left + (image.width() - width) / 2;
        int top = image.top + (image.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
