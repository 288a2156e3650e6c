/*
 * Shows a camera preview and saves captured photos as timestamped JPEGs in the public
 * Pictures/OVBTools folder. onStart opens the camera chosen by the back/front flag and gives it to
 * CameraPreview; onStop and onDestroy free it. The capture button waits for prepareCapture, then
 * takePicture delivers the bytes to pictureCallback. The callback saves them, writes an EXIF
 * orientation and passes the path, preview size and preview orientation to the host through
 * PhotoAdapter. The host activity must implement PhotoAdapter, and the facing flag survives
 * recreation through the saved instance state.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.tools.CameraPreview;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoFragment extends Fragment {

    /**
     * CameraPreview starts and stops the preview and releases the camera; this class only opens
     * it.
     */
    private CameraPreview cameraPreview;
    private PhotoAdapter photoAdapter;
    /**
     * Camera opened by safeCameraOpen, with its index kept in cameraID; the picture callback and
     * button handlers both read these.
     */
    private Camera camera;
    private int cameraID;

    /**
     * true selects the back camera. The switch button flips it, and it is saved under
     * STATE_CAMERA_FACING.
     */
    private boolean cameraIsBackFacing = true;
    private static final String STATE_CAMERA_FACING = "camera_facing";

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // null means the folder could not be created; the photo is then dropped with only a
            // log entry.
            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                Log.d("camera", "Error creating media file, check storage permissions");
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    // data is the JPEG byte stream and is written as is; finally closes the stream
                    // even if the write fails.
                    fos.write(data);
                } finally {
                    fos.close();
                }

                // The rectangle passed to the adapter uses the preview size, not the size of the
                // saved picture.
                Camera.Size resolution = camera.getParameters().getPreviewSize();

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraID, info);

                int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front cameras add the display rotation and back cameras subtract it. A back
                    // camera mounted at 90 with the display at 0 gives (90-0+360)%360 = 90, which
                    // maps to ROTATE_90. A front camera at 270 with the display at 90 gives 0,
                    // which maps to normal.
                    result = (info.orientation + degrees) % 360;
                } else  {
                    result = (info.orientation - degrees + 360) % 360;
                }

                // Any result other than 90, 180 or 270 stays ORIENTATION_NORMAL.
                int orientationExif = ExifInterface.ORIENTATION_NORMAL;
                if (result == 90) {
                    orientationExif = ExifInterface.ORIENTATION_ROTATE_90;
                } else if (result == 180) {
                    orientationExif = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (result == 270) {
                    orientationExif = ExifInterface.ORIENTATION_ROTATE_270;
                }

                // The EXIF tag goes into the saved file so that later decoding can rotate it; the
                // adapter is called only after this succeeds.
                ExifInterface ei = new ExifInterface(pictureFile.getAbsolutePath());
                ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationExif));
                ei.saveAttributes();

                photoAdapter.onPhotoTaken(
                        pictureFile.getAbsolutePath(),
                        new Rect(0, 0, resolution.width, resolution.height),
                        cameraPreview.getOrientation());

            } catch (Exception e) {
                // Any failure while saving, writing EXIF or calling the adapter lands here and
                // shows a localised retry message.
                e.printStackTrace();
                Log.d("camera", "Error accessing file: " + e.getMessage());
                Toast.makeText(getActivity(), LanguageResourceManager.getInstance().resolve("error_tryagain"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the facing choice before onStart first opens the camera.
        if (null != savedInstanceState &&
                savedInstanceState.containsKey(STATE_CAMERA_FACING)) {
            cameraIsBackFacing = savedInstanceState.getBoolean(STATE_CAMERA_FACING);
        }

        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        cameraPreview = (CameraPreview) view.findViewById(R.id.photo_preview);

        view.findViewById(R.id.photo_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture waits until the preview runs the callback. A RuntimeException from
                // takePicture is only logged.
                cameraPreview.prepareCapture(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            camera.takePicture(null, null, pictureCallback);
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            Log.d("Camera", "Failed to take photo");
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.photo_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoAdapter.onSelectFromGallery();
            }
        });

        view.findViewById(R.id.photo_switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips even if opening fails, so the next onStart tries the new facing.
                cameraIsBackFacing = !cameraIsBackFacing;
                if (safeCameraOpen()) {
                    cameraPreview.setCamera(camera, cameraID);
                }
            }
        });

        // onAttach can run before the view exists, so the activity is also handed to the preview
        // here.
        if (getActivity() != null) {
            cameraPreview.setActivity(getActivity());
        }

        ViewHelper.hideKeyboard(cameraPreview.getWindowToken(), getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If opening fails, the preview gets no camera and shows nothing until the next start or
        // switch.
        if (safeCameraOpen()) {
            cameraPreview.setCamera(camera, cameraID);
            cameraPreview.startPreview();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The camera is freed here, so other apps can use it; onStart opens it again.
        stopPreviewAndFreeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPreviewAndFreeCamera();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (cameraPreview != null) {
            cameraPreview.setActivity(activity);
        }
        // Throws ClassCastException if the host activity does not implement PhotoAdapter.
        photoAdapter = (PhotoAdapter) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CAMERA_FACING, cameraIsBackFacing);
    }

    /**
     * Returns the first camera with the requested facing, or 0 when none matches, including when
     * the device reports no cameras.
     */
    private int findCamera(boolean backFacing)
    {
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && ! backFacing)
            {
                cameraId = i;
                break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backFacing)
            {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    private boolean safeCameraOpen() {
        boolean qOpened = false;
        try {
            // Frees any open camera first, because Camera.open fails while another handle holds
            // the same camera.
            stopPreviewAndFreeCamera();
            cameraID = findCamera(cameraIsBackFacing);
            Log.d("camera", String.format("trying to open camera %d", cameraID));
            camera = Camera.open(cameraID);
            qOpened = (camera != null);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }
        // Returns false on any exception or a null result; callers then skip setCamera.
        return qOpened;
    }

    private void stopPreviewAndFreeCamera() {

        // cameraPreview is null before onCreateView, so calls made earlier in the lifecycle do
        // nothing.
        if (cameraPreview != null) {
            cameraPreview.stopPreviewAndFreeCamera();
        }
    }

    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OVBTools");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The file name is IMG_ followed by the local date and time in the pattern
        // yyyyMMdd_HHmmss, so it has one-second resolution.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }
}
