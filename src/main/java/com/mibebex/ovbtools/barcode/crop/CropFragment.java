/*
 * Shows a captured document image in a four-point cropper, lets the user adjust the corners, warps
 * the full-size image to those corners and hands the document to the host activity for upload. The
 * host activity must implement CropAdapter, which supplies preview geometry and capture mode and
 * receives the onUpload and onCapture calls. A document arrives through onLoadDocument.
 * loadImageFile then decodes a reduced bitmap in the background, may trim the file to the preview
 * area and may suggest corners from edge detection, before entering CROP state. Cropping maps the
 * corners back to the full image and writes a new file, while originalImagePath keeps the previous
 * file so the crop can be undone. cropState drives which buttons show, and the state, the document
 * as JSON and the corners survive recreation through the saved bundle.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.CameraPreview;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.ImageHelper;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;
import com.mibebex.ovbtools.tools.cropper.FourPointsCropper;

import java.io.File;
import java.util.ArrayList;

public class CropFragment extends Fragment {
    /**
     * Lower bound on the sum of width and height of a detected document's bounding rectangle, in
     * pixels of the reduced bitmap that loadImageFile decodes; smaller detections give no corner
     * suggestion.
     */
    public static final int MIN_DETECTED_RECT_SIZE = 600;
    /**
     * Bundle keys under which onSaveInstanceState stores the fragment state and onCreate reads it
     * back.
     */
    private static final String STATE_CROP_STATE = "crop_state";
    private static final String STATE_CURRENT_DOCUMENT = "current_document";
    private static final String STATE_EDGE_DETECTION = "edge_detection";
    private static final String STATE_APPLIED_CROP = "applied_crop";
    private static final String STATE_ORIGINAL_IMAGE = "original_image";
    private static final String STATE_SQUARE_CROP = "square_crop";
    /**
     * Current step of the crop flow; setCropState keeps it in step with the button labels and
     * visibility, and loadImageFile trims the file to the preview area only while it is NONE.
     */
    private CropState cropState = CropState.NONE;

    private CropAdapter cropAdapter;
    private FourPointsCropper cropView;
    private Document currentDocument;
    /**
     * Crop corners in coordinates of the reduced bitmap shown in cropView. They are kept so that a
     * reloaded image gets the same corners back when there is no edge-detection suggestion; null
     * means none were applied or saved.
     */
    ArrayList<Point> appliedCrop;
    // Path of the original image of currentDocument, kept for re-cropping.
    String originalImagePath;
    /**
     * Whether onStart runs a freshly loaded image through DocumentDetector to suggest corners.
     */
    private boolean doEdgeDetection;
    /**
     * Crop mode passed to cropView.setSquareCrop; a value above 0 turns an edge-detection result
     * into an axis-aligned rectangle, and 916 or 34 also hide the accept button.
     */
    private int doSquareCrop;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_crop, container, false);

        cropView = (FourPointsCropper) rootView.findViewById(R.id.crop_crop);

        Button newButton = (Button) rootView.findViewById(R.id.crop_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doNew();
            }
        });
        newButton.setText(LanguageResourceManager.getInstance().resolve("crop_reject"));
        ViewHelper.setRobotoLight(newButton, inflater.getContext());

        Button cropButton = (Button) rootView.findViewById(R.id.crop_docrop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only in CROP state does this button crop; in every other state it acts as undo
                // for an earlier crop.
                if (cropState == CropState.CROP) {
                    // Crop and upload, asking for the page number first in single mode
                    if (cropAdapter.getCaptureMode() == CreateDocumentActivity.CaptureMode.SINGLE) {
                        askForPageNumber(new Runnable() {
                            @Override
                            public void run() {
                                doCropAndUpload();
                            }
                        });
                    } else {
                        doCropAndUpload();
                    }
                } else {
                    // Undo deletes the cropped file, points the document back at the pre-crop path
                    // and reloads with cropping on and edge detection off, so onPostExecute puts
                    // the stored appliedCrop corners back.
                    setCropState(CropState.CROP);
                    new File(currentDocument.imagePath).delete();
                    currentDocument.imagePath = originalImagePath;
                    loadDocument(currentDocument, true, false, doSquareCrop);
                }
            }
        });
        cropButton.setText(LanguageResourceManager.getInstance().resolve("crop_crop"));
        ViewHelper.setRobotoLight(cropButton, inflater.getContext());

        // Accept the cropping
        Button uploadButton = (Button) rootView.findViewById(R.id.crop_upload);

        // The accept button is hidden for these two crop modes; setCropState repeats the check on
        // every state change so it stays hidden.
        if (doSquareCrop == 916 || doSquareCrop == 34) {
            uploadButton.setVisibility(View.GONE);
        }

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In any case upload
                if (cropAdapter.getCaptureMode() == CreateDocumentActivity.CaptureMode.SINGLE) {
                    // question for page number first
                    askForPageNumber(new Runnable() {
                        @Override
                        public void run() {
                            doUpload();
                        }
                    });
                } else {
                    doUpload();
                }
            }
        });
        uploadButton.setText(LanguageResourceManager.getInstance().resolve("crop_accept"));
        ViewHelper.setRobotoLight(uploadButton, inflater.getContext());

        // Applies the state restored in onCreate, or NONE, to the freshly inflated buttons;
        // cropView must already be assigned because setCropState enables or disables it.
        setCropState(cropState);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        noProgress();
        // A document stored by onLoadDocument before the view existed, or restored from the
        // bundle, is loaded here. Cropping is enabled only in NONE or CROP state, and edge
        // detection runs only when no corners were applied, so restored corners are not replaced
        // by a new suggestion.
        if (currentDocument != null) {
            loadDocument(
                    currentDocument,
                    cropState == CropState.CROP || cropState == CropState.NONE,
                    appliedCrop == null && doEdgeDetection,
                    doSquareCrop
            );
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement CropAdapter, otherwise this cast throws
        // ClassCastException.
        cropAdapter = (CropAdapter) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                // The document was saved as JSON with Jackson; if reading fails the error is
                // printed and currentDocument stays null, so onStart loads nothing.
                currentDocument = new ObjectMapper().readValue(savedInstanceState.getString(STATE_CURRENT_DOCUMENT), Document.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cropState = (CropState) savedInstanceState.getSerializable(STATE_CROP_STATE);
            originalImagePath = savedInstanceState.getString(STATE_ORIGINAL_IMAGE);
            // Each key is optional; without it the field keeps its default (null, false or 0).
            if (savedInstanceState.containsKey(STATE_APPLIED_CROP))
                appliedCrop = savedInstanceState.getParcelableArrayList(STATE_APPLIED_CROP);
            if (savedInstanceState.containsKey(STATE_EDGE_DETECTION))
                doEdgeDetection = savedInstanceState.getBoolean(STATE_EDGE_DETECTION);
            if (savedInstanceState.containsKey(STATE_SQUARE_CROP))
                doSquareCrop = savedInstanceState.getInt(STATE_SQUARE_CROP);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putString(STATE_CURRENT_DOCUMENT, new ObjectMapper().writeValueAsString(currentDocument));
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putBoolean(STATE_EDGE_DETECTION, doEdgeDetection);
        outState.putInt(STATE_SQUARE_CROP, doSquareCrop);
        outState.putSerializable(STATE_CROP_STATE, cropState);
        // Corners are read from the cropper at save time, so adjustments the user made but never
        // applied still survive recreation; nothing is stored when the view or its points are
        // missing.
        if (cropView != null) {
            Point[] points = cropView.getPointsInBitmapSpace();
            if (points != null) {
                appliedCrop = new ArrayList<>();
                for (int i = 0; i < points.length; ++i)
                    appliedCrop.add(points[i]);
                outState.putParcelableArrayList(STATE_APPLIED_CROP, appliedCrop);
            }
        }
        outState.putString(STATE_ORIGINAL_IMAGE, originalImagePath);
    }

    public void onLoadDocument(Document document, boolean doEdgeDetection, int squareCrop) {
        // A new document starts fresh: old corners and state are discarded before anything loads.
        this.appliedCrop = null;
        this.cropState = CropState.NONE;
        this.doEdgeDetection = doEdgeDetection;
        this.doSquareCrop = squareCrop;
        // Without a view or activity the document is only stored, and onStart loads it once the
        // view exists.
        if (rootView != null && getActivity() != null) {
            loadDocument(document, true, doEdgeDetection, squareCrop);
            if (doSquareCrop == 916 || doSquareCrop == 34) {
                rootView.findViewById(R.id.crop_upload).setVisibility(View.GONE);
            }
        } else {
            currentDocument = document;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cropView != null)
            cropView.recycle();
    }

    /**
     * Uses one flag both to turn on edge detection and to enable cropping, and leaves the
     * square-crop mode as it is.
     */
    private void loadDocument(Document document, boolean loadImage) {
        loadImageFile(document.imagePath, loadImage);
        cropView.setCropEnabled(loadImage);
        currentDocument = document;
    }

    /**
     * Starts the background image load, sets the crop modes on the view and records the document
     * at once, before the bitmap is ready.
     */
    private void loadDocument(Document document, boolean cropEnabled, boolean doEdgeDetection, int squareCrop) {
        loadImageFile(document.imagePath, doEdgeDetection);
        cropView.setCropEnabled(cropEnabled);
        cropView.setSquareCrop(squareCrop);
        currentDocument = document;
    }

    private void loadImageFile(String imagePath) {
        loadImageFile(imagePath, false);
    }

    /**
     * Decodes the image off the main thread while the progress overlay shows; onPostExecute then
     * places the bitmap and corners in the cropper and switches to CROP state.
     */
    private void loadImageFile(String imagePath, final boolean doEdgeDetection) {
        progress();

        new AsyncTask<String, Void, Bitmap>() {
            // Corners proposed by edge detection, written in doInBackground and read in
            // onPostExecute.
            private Point[] cropSuggestion = null;

            protected Bitmap doInBackground(String... paths) {
                Rect originalSize = ImageHelper.getImageSize(paths[0]);
                Rect crop = originalSize;
                // When the host knows the last preview size, the image rectangle is first rotated
                // by the preview orientation and then reduced to the part that the preview showed.
                if (cropAdapter.getLastPreviewSize() != null) {
                    // Map the preview area into the rotated image
                    crop = ImageHelper.rotateRectByOrientation(
                            originalSize, cropAdapter.getLastPreviewOrientation()
                    );
                    crop = CameraPreview.getPreviewRectInImage(crop, cropAdapter.getLastPreviewSize());
                }
                // Crop the image to the preview area if needed
                if (crop != null && cropState == CropState.NONE && (crop.width() < originalSize.width() || crop.height() < originalSize.height())) {
                    ImageHelper.saveBitmapCropped(paths[0], paths[0], crop);
                }

                // The cropper shows a reduced copy limited to 800 by 800; doCrop later scales the
                // corners back up using this bitmap's width.
                Bitmap img = ImageHelper.loadImage(paths[0], 800, 800);

                if (doEdgeDetection) {
                    DocumentDetector.DocumentBounds bounds = DocumentDetector.getDocumentBounds(img);
                    // Example: a bounding rectangle of 350 by 300 sums to 650 and is accepted; one
                    // of 300 by 250 sums to 550 and gives no suggestion.
                    if (bounds != null && (bounds.boundingRect.width() + bounds.boundingRect.height()) >= MIN_DETECTED_RECT_SIZE) {
                        // In square crop modes the detected quadrilateral is replaced by its
                        // axis-aligned bounding box, clockwise from top left; e.g. points (10,20),
                        // (200,15), (210,300), (5,290) give (5,15), (210,15), (210,300), (5,300).
                        // When doSquareCrop is 0 or less, cropSuggestion keeps its null value.
                        if (doSquareCrop > 0) {
                            int xMin = Integer.MAX_VALUE, xMax = 0,
                                    yMin = Integer.MAX_VALUE, yMax = 0;
                            for (Point p : bounds.points) {
                                if (p.x < xMin)
                                    xMin = p.x;
                                if (p.x > xMax)
                                    xMax = p.x;
                                if (p.y < yMin)
                                    yMin = p.y;
                                if (p.y > yMax)
                                    yMax = p.y;
                            }
                            cropSuggestion = new Point[]{
                                    new Point(xMin, yMin),
                                    new Point(xMax, yMin),
                                    new Point(xMax, yMax),
                                    new Point(xMin, yMax),
                            };

                        }
                    } else {
                        cropSuggestion = null;
                    }
                } else {
                    cropSuggestion = null;
                }

                return img;
            }

            protected void onPostExecute(Bitmap img) {
                setCropState(CropState.CROP);
                noProgress();

                // Frees the previous bitmap before the new one is set.
                cropView.recycle();
                cropView.setBitmap(img);

                // An edge-detection suggestion takes priority over stored corners.
                if (cropSuggestion != null) {
                    cropView.setPointsInBitmapSpace(cropSuggestion);
                } else if (appliedCrop != null) {
                    Point[] points = new Point[appliedCrop.size()];
                    appliedCrop.toArray(points);
                    cropView.setPointsInBitmapSpace(points);
                }
            }
        }.execute(imagePath);
    }


    /**
     * Runs afterTask straight away when there is nothing to crop (no document, cropping disabled
     * or no bitmap). Otherwise it warps the full-size image in the background and runs afterTask
     * on the main thread when that is done.
     */
    private void doCrop(final Runnable afterTask) {
        if (currentDocument == null || !cropView.isCropEnabled()) {
            if (afterTask != null)
                afterTask.run();
            return;
        }
        if (cropView.getBitmap() == null) {
            if (afterTask != null)
                afterTask.run();
            return;
        }
        final int smallImageW = cropView.getBitmap().getWidth();
        final Point[] smallCropBounds = cropView.getPointsInBitmapSpace();
        progress();

        // Saved applied crop bounds for re-cropping (as small image coordinates).
        appliedCrop = new ArrayList<>();
        // Each point is copied because smallCropBounds is scaled in place below, and appliedCrop
        // must keep the reduced-bitmap coordinates for undo.
        for (int i = 0; i < smallCropBounds.length; ++i)
            appliedCrop.add(new Point(smallCropBounds[i]));

        // Map bounds from the small image to the real image
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                double originalImageW = ImageHelper.getUprightImageSize(currentDocument.imagePath).width();
                // Scale from the reduced bitmap to the full upright image, taken from widths only;
                // e.g. 3200 / 800 = 4 maps (100,50) to (400,200).
                double ratio = originalImageW / smallImageW;

                // Map to the original image size
                for (int i = 0; i < smallCropBounds.length; ++i) {
                    smallCropBounds[i].x = (int) (smallCropBounds[i].x * ratio);
                    smallCropBounds[i].y = (int) (smallCropBounds[i].y * ratio);
                }
                // Crop the real image
                String[] p = currentDocument.imagePath.replace(".jpg", "_crop.jpg").split(File.separator);
                String outputPath = getOutputMediaPath() + p[p.length - 1];

                // The pre-crop path is remembered before imagePath is switched, so undo, upload
                // and deleteCurrentImageFile can still reach the earlier file.
                originalImagePath = currentDocument.imagePath;
                currentDocument.imagePath = outputPath;

                DocumentWarper.warpDocument(originalImagePath, outputPath, smallCropBounds);
                return null;
            }

            protected void onPostExecute(Void result) {
                noProgress();
                if (afterTask != null) {
                    afterTask.run();
                }
            }
        }.execute();
    }

    /**
     * Returns the app's folder under the public pictures directory with a trailing separator,
     * creating it if needed, or null when it cannot be created.
     */
    private static String getOutputMediaPath() {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "OVBTools"
        );

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            return null;

        return mediaStorageDir.getPath() + File.separator;
    }

    /**
     * Shows the spinner and hides the cropper and buttons during background work; does nothing
     * once the activity is finishing.
     */
    private void progress() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        rootView.findViewById(R.id.crop_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.crop_crop).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.crop_buttons).setVisibility(View.INVISIBLE);
    }

    private void noProgress() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        rootView.findViewById(R.id.crop_progress).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.crop_crop).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.crop_buttons).setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Besides storing the state, it updates the crop button's label and visibility and whether the
     * cropper accepts edits, so rootView and cropView must already exist.
     */
    private void setCropState(CropState cropState) {
        this.cropState = cropState;

        Button buCrop = (Button) rootView.findViewById(R.id.crop_docrop);
        Button buUpload = (Button) rootView.findViewById(R.id.crop_upload);

        // CROP_PROGRESS has no case, so it leaves the crop button and cropper as they were.
        switch (this.cropState) {
            case NONE:
            case CROP:
                buCrop.setText(LanguageResourceManager.getInstance().resolve("crop_crop"));
                buCrop.setVisibility(View.VISIBLE);
                cropView.setCropEnabled(true);
                break;
            case CROPPED:
                buCrop.setText(LanguageResourceManager.getInstance().resolve("crop_undo"));
                buCrop.setVisibility(View.VISIBLE);
                cropView.setCropEnabled(false);
                break;
            case UPLOAD:
                buCrop.setVisibility(View.GONE);
                cropView.setCropEnabled(false);
                break;
        }

        // The accept button is hidden while uploading, and in every state for the modes 916 and
        // 34.
        buUpload.setVisibility(
                (this.cropState == CropState.UPLOAD
                        || doSquareCrop == 916
                        || doSquareCrop == 34
                ) ? View.GONE : View.VISIBLE
        );
    }

    /**
     * Shows a numeric dialog, stores the parsed value in currentDocument.pageNumber and then runs
     * afterTask; on empty or unparsable input only a toast appears and afterTask does not run.
     */
    private void askForPageNumber(final Runnable afterTask) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final EditText input = (EditText) layoutInflater.inflate(R.layout.dummy_dialogedittext, null);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(LanguageResourceManager.getInstance().resolve("dialog_pagenumber"));
        input.setSelectAllOnFocus(true);
        input.setSingleLine();
        final Dialog dialog = ViewHelper.createCustomDialog(input);

        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), LanguageResourceManager.getInstance().resolve("dialog_invalidpagenumber"), Toast.LENGTH_SHORT).show();
                    return;
                }
                int pn;
                try {
                    // Dots and commas are stripped before parsing, so "1.2" becomes 12 and "-3"
                    // stays -3; text that is still not an integer, or that overflows int, lands in
                    // the catch.
                    pn = Integer.parseInt(input.getText().toString().replace(".", "").replace(",", ""));
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), LanguageResourceManager.getInstance().resolve("dialog_invalidpagenumber"), Toast.LENGTH_SHORT).show();
                    return;
                }
                currentDocument.pageNumber = pn;
                ViewHelper.hideKeyboard(input.getWindowToken(), getActivity());
                if (afterTask != null) {
                    afterTask.run();
                }
            }
        };

        // Pressing Go on the keyboard closes the dialog and runs the same handler as the OK
        // button.
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    dialog.dismiss();
                    click.onClick(dialog, 1);
                    return true;
                }
                return false;
            }
        });

        ViewHelper.addDialogButton(dialog, LanguageResourceManager.getInstance().resolve("dialog_cancel"), null);
        ViewHelper.addDialogButton(dialog, LanguageResourceManager.getInstance().resolve("dialog_ok"), click);

        dialog.show();
        ViewHelper.showKeyboard(input, getActivity());
    }

    private void doCapture() {
        cropAdapter.onCapture();
    }

    /**
     * doCrop works in the background, so doCapture runs right away, before the crop finishes; the
     * upload follows once the crop task completes.
     */
    private void doCropAndUpload() {
        doCrop(new Runnable() {
            @Override
            public void run() {
                setCropState(CropState.UPLOAD);
                doUpload();
            }
        });
        doCapture();
    }

    /**
     * Switches to UPLOAD at once so the buttons hide, shrinks the file to the backend's maximum
     * size in the background, then passes the document to the host; doCapture is called
     * immediately, not after the upload.
     */
    private void doUpload() {
        setCropState(CropState.UPLOAD);

        new AsyncTask<Document, Void, Void>() {
            @Override
            protected Void doInBackground(Document... params) {
                ImageHelper.resizeImageToFit(params[0].imagePath, DataManager.getInstance().getMaxImageSizeForBackend());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                cropAdapter.onUpload(currentDocument);
                // After upload the pre-crop file is deleted, unless it is the uploaded file itself
                // or its path contains "Camera".
                if (originalImagePath != null && !originalImagePath.equals(currentDocument.imagePath) && !originalImagePath.contains("Camera")) {
                    new File(originalImagePath).delete();
                }
            }
        }.execute(currentDocument);
        doCapture();
    }

    /**
     * Rejects the image: deletes both the pre-crop and current files, resets to NONE and asks the
     * host for a new capture.
     */
    private void doNew() {
        if (originalImagePath != null) {
            new File(originalImagePath).delete();
        }
        new File(currentDocument.imagePath).delete();
        setCropState(CropState.NONE);
        doCapture();
    }


    public void onDocumentAdded(Document d) {
    }

    /**
     * Only an image that is waiting to be cropped counts as unsaved.
     */
    public boolean hasUnsavedChanges() {
        return cropState == CropState.CROP;
    }

    /**
     * Deletes the current and pre-crop files, each only if it is set.
     */
    public void deleteCurrentImageFile() {
        if (currentDocument != null) {
            new File(currentDocument.imagePath).delete();
        }
        if (originalImagePath != null) {
            new File(originalImagePath).delete();
        }
    }

    /**
     * Steps of the crop flow; NONE and CROP show the same controls, CROPPED turns the crop button
     * into undo, and UPLOAD hides both the crop and accept buttons.
     */
    private enum CropState {
        NONE,
        CROP,
        CROP_PROGRESS,
        CROPPED,
        UPLOAD,
    }
}
