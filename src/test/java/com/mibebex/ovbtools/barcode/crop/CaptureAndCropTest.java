/*
 * Runs CreateDocumentActivity end to end under Robolectric, using images made with OpenCV. A page
 * is picked from the gallery or handed over as a camera JPEG, cut to four corners in the cropper,
 * and sent off as a Document. The helpers follow that flow: start builds the launch Intent,
 * pickFromGallery answers the ACTION_PICK request, cropWithPageNumber fills in and confirms the
 * page-number dialog, and uploaded reads the Document JSON from the next started service. The
 * tests check the output image's size and brightness, camera release and reopening, the leave
 * confirmation, and square-crop state that survives a restart.
 */
package com.mibebex.ovbtools.barcode.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibebex.ovbtools.AppTest;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.cropper.FourPointsCropper;

import org.junit.Before;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class CaptureAndCropTest extends AppTest {

    /**
     * Registers camera 0 as back-facing with a 90 degree sensor orientation, so the capture code
     * sees a phone held upright.
     */
    @Before
    public void phoneHasABackCameraMountedAt90Degrees() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Shared launch Intent with edge detection on. Capture mode and square-crop value vary per
     * test, and tests override or remove extras on the returned Intent.
     */
    private static Intent start(CreateDocumentActivity.CaptureMode mode, int squareCrop) {
        return new Intent(RuntimeEnvironment.getApplication(), CreateDocumentActivity.class)
                .putExtra("title", "Analyse").putExtra("client", "Erika Mustermann").putExtra("barcode", "DE-3000")
                .putExtra("capture_mode", mode).putExtra("edge_detection", true).putExtra("square_cropping", squareCrop);
    }

    /**
     * Small enough to load unsampled: Robolectric's sampled decoding keeps the size rule but not
     * the pixels, which edge detection needs.
     */
    private static File documentOnATable() throws Exception {
        // Dark 800x600 frame with a filled light rectangle from (100,50) to (700,550). Thickness
        // -1 fills it. A correct detect-and-warp therefore yields a page of about 600x500 with a
        // mean near 250.
        Mat image = new Mat(600, 800, CvType.CV_8UC3, new Scalar(40, 40, 40));
        Imgproc.rectangle(image, new Point(100, 50), new Point(700, 550), new Scalar(250, 250, 250), -1);
        File file = File.createTempFile("gallery", ".jpg");
        Imgcodecs.imwrite(file.getPath(), image);
        return file;
    }

    private static void pickFromGallery(Activity activity) throws Exception {
        pickFromGallery(activity, Uri.fromFile(documentOnATable()));
    }

    /**
     * Clicks the gallery button, checks that an ACTION_PICK request was started, and returns the
     * given Uri as an OK result, as the system picker would. idle() lets the load finish before
     * the crop view is used.
     */
    private static void pickFromGallery(Activity activity, Uri image) {
        activity.findViewById(R.id.photo_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        idle();
    }

    private static void cropWithPageNumber(Activity activity, String pageNumber) {
        activity.findViewById(R.id.crop_docrop).performClick();
        // The dialog's widgets are found by walking its decor view, because the test holds no
        // reference to them. The first EditText gets the page number, then the view showing OK is
        // clicked.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(dialog, EditText.class, null)).setText(pageNumber);
        find(dialog, TextView.class, "OK").performClick();
        idle();
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Depth-first search that returns the first view of the given type and, when text is non-null,
     * whose text matches exactly. It returns null if none matches. A text check casts to TextView,
     * so callers pass a text only together with TextView or a subclass.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Document uploaded() throws Exception {
        // Takes the next started service from the application's queue, so each call consumes one
        // upload. The document extra holds the Document as JSON, which Jackson maps back.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return new ObjectMapper().readValue(service.getStringExtra("document"), Document.class);
    }

    @Test
    public void galleryImageIsWarpedToTheDetectedDocumentAndUploadedWithItsPageNumber() throws Exception {
        openMain("de", USER, PASSWORD);
        CreateDocumentActivity activity = Robolectric.buildActivity(CreateDocumentActivity.class,
                start(CreateDocumentActivity.CaptureMode.SINGLE, 1).putExtra("only_one_page", 1)).setup().get();
        // A gallery whose provider gives no file path: the screen says so and stays.
        Uri noPath = Uri.parse("content://gallery/images/7");
        // The cursor offers only a display-name column, so no file path can be read from it. The
        // test also expects the cursor to be closed on this failing path before the next pick
        // succeeds.
        RoboCursor nameOnly = new RoboCursor();
        nameOnly.setColumnNames(Arrays.asList(MediaStore.Images.Media.DISPLAY_NAME));
        nameOnly.setResults(new Object[][]{{"scan.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(noPath, nameOnly);
        pickFromGallery(activity, noPath);
        assertEquals("The file could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(nameOnly.getCloseWasCalled());
        pickFromGallery(activity);

        // Empty and non-numeric page numbers get the same toast, and no upload service may start.
        // ShadowToast.reset in between keeps the second check from passing on the first toast.
        cropWithPageNumber(activity, "");
        assertEquals("Please enter a valid page number.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        cropWithPageNumber(activity, "2a");
        assertEquals("Please enter a valid page number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A valid number uploads the page. The saved _crop.jpg should be the warped sheet, 600x500
        // within 4 px and nearly white, and the screen finishes.
        cropWithPageNumber(activity, "3");
        Document document = uploaded();
        assertEquals(3, document.pageNumber);
        assertEquals(Document.DocumentType.ANALYSIS, document.documentType);
        assertEquals("DE-3000", document.barcode);
        assertTrue(document.imagePath.endsWith("_crop.jpg"));
        Mat page = Imgcodecs.imread(document.imagePath);
        assertEquals(600, page.cols(), 4);
        assertEquals(500, page.rows(), 4);
        assertEquals(250, Core.mean(page).val[0], 3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryImageStoredTurnedIsCutWhereTheCornersWerePlacedOnItsUprightView() throws Exception {
        openMain("de", USER, PASSWORD);
        CreateDocumentActivity activity = Robolectric.buildActivity(CreateDocumentActivity.class,
                start(CreateDocumentActivity.CaptureMode.SINGLE, 0).putExtra("edge_detection", false)).setup().get();
        // Robolectric's turned bitmaps hold no pixels for edge detection. Upright, the 800x600 picture is 600x800 with the sheet at x 49-549, y 100-700.
        File turned = documentOnATable();
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pickFromGallery(activity, Uri.fromFile(turned));
        ((FourPointsCropper) activity.findViewById(R.id.crop_crop)).setPointsInBitmapSpace(new android.graphics.Point[]{
                new android.graphics.Point(49, 100), new android.graphics.Point(549, 100),
                new android.graphics.Point(549, 700), new android.graphics.Point(49, 700)});
        cropWithPageNumber(activity, "3");

        // The expected size follows from the upright corners: 549 - 49 = 500 wide and 700 - 100 =
        // 600 tall. A cut made in the stored, unturned layout would not give these numbers.
        Mat page = Imgcodecs.imread(uploaded().imagePath);
        assertEquals(500, page.cols(), 4);
        assertEquals(600, page.rows(), 4);
        assertEquals(250, Core.mean(page).val[0], 3);
    }

    @Test
    public void cameraPhotoIsTurnedCutToThePreviewAndResizedForTheBackend() throws Exception {
        openMain("de", USER, PASSWORD);
        ActivityController<CreateDocumentActivity> controller = Robolectric.buildActivity(CreateDocumentActivity.class,
                start(CreateDocumentActivity.CaptureMode.BATCH, 0)).setup();
        CreateDocumentActivity activity = controller.get();
        PhotoFragment photo = (PhotoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        Camera camera = ReflectionHelpers.getField(photo, "camera");
        // In the background other apps may use the camera; back in front it is opened again.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.start().resume();
        camera = ReflectionHelpers.getField(photo, "camera");
        assertFalse(shadowOf(camera).isReleased());
        camera.getParameters().setPreviewSize(1280, 720);

        // Robolectric's camera hands over an empty picture.
        activity.findViewById(R.id.photo_capture).performClick();
        // A successful autofocus lets the capture go ahead. With the shadow's empty picture, the
        // expected outcome is the retry toast.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        MatOfByte jpeg = new MatOfByte();
        // A uniform 2400x1800 JPEG is passed straight to the fragment's private pictureCallback,
        // as the camera would deliver a real shot.
        Imgcodecs.imencode(".jpg", new Mat(1800, 2400, CvType.CV_8UC3, new Scalar(200, 200, 200)), jpeg);
        Camera.PictureCallback camerasJpeg = ReflectionHelpers.getField(photo, "pictureCallback");
        camerasJpeg.onPictureTaken(jpeg.toArray(), camera);
        idle();
        activity.findViewById(R.id.crop_upload).performClick();
        idle();

        Document document = uploaded();
        assertEquals(Document.DocumentType.OTHER, document.documentType);
        Mat page = Imgcodecs.imread(document.imagePath);
        // 900x1600 matches turning the 2400x1800 shot to 1800x2400, cutting it to the 720:1280
        // ratio of the upright preview (1350x2400), then scaling by two thirds.
        assertEquals(900, page.cols());
        assertEquals(1600, page.rows());
    }

    @Test
    public void screenIsLeftAtOnceUnlessACropIsUnsaved() throws Exception {
        // Without openMain first, the screen is expected to finish during setup.
        assertTrue(Robolectric.buildActivity(CreateDocumentActivity.class, start(CreateDocumentActivity.CaptureMode.SINGLE, 0)).setup().get().isFinishing());
        openMain("de", USER, PASSWORD);

        CreateDocumentActivity activity = Robolectric.buildActivity(CreateDocumentActivity.class, start(CreateDocumentActivity.CaptureMode.SINGLE, 0)).setup().get();
        pickFromGallery(activity);
        pressBack(activity);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Cancel on the confirmation keeps the screen open. OK finishes it with RESULT_CANCELED.
        find(confirm.getWindow().getDecorView(), TextView.class, "Cancel").performClick();
        assertFalse(activity.isFinishing());
        pressBack(activity);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "OK").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(CreateDocumentActivity.class, start(CreateDocumentActivity.CaptureMode.SINGLE, 0)).setup().get();
        pickFromGallery(activity);
        // crop_new goes back to PhotoFragment. The latest dialog is remembered so the check below
        // can show that Back now leaves at once and opens no new confirmation.
        activity.findViewById(R.id.crop_new).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PhotoFragment);
        confirm = ShadowDialog.getLatestDialog();
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void squareCroppingIsRestoredFromSavedState() throws Exception {
        openMain("de", USER, PASSWORD);
        ActivityController<CreateDocumentActivity> first = Robolectric.buildActivity(CreateDocumentActivity.class,
                start(CreateDocumentActivity.CaptureMode.BATCH, 916)).setup();
        Bundle state = new Bundle();
        // State is saved while the Intent still carries 916. The second launch drops that extra,
        // so only the restored state can supply the value.
        first.pause().stop().saveInstanceState(state).destroy();

        Intent withoutSetting = start(CreateDocumentActivity.CaptureMode.BATCH, 916);
        withoutSetting.removeExtra("square_cropping");
        CreateDocumentActivity activity = Robolectric.buildActivity(CreateDocumentActivity.class, withoutSetting).setup(state).get();
        pickFromGallery(activity);
        // A hidden upload button is the sign this test uses that the restored square-crop value
        // took effect.
        assertEquals(View.GONE, activity.findViewById(R.id.crop_upload).getVisibility());
    }
}
