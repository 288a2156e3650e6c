/*
 * Checks DocumentDetector and DocumentWarper on synthetic pictures. photo paints a 400x300 bitmap
 * light inside a four-cornered sheet and dark elsewhere. Detection must return those corners in
 * their order within 4 px, and warping must bring coloured corner marks to the matching corners of
 * an upright page.
 */
package com.mibebex.ovbtools.barcode.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mibebex.ovbtools.AppTest;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.Arrays;

public class DocumentDetectorTest extends AppTest {

    private static final Point[] SHEET = {new Point(60, 40), new Point(330, 60), new Point(350, 260), new Point(40, 240)};

    /**
     * For each edge a to b, the cross product of (b - a) and (p - a) must not be negative, so p is
     * on the same side of all four edges. With y pointing down, this suits corners listed
     * clockwise on screen, as SHEET is. Points on an edge count as inside.
     */
    private static boolean inside(Point[] quad, int x, int y) {
        for (int i = 0; i < 4; i++) {
            Point a = quad[i];
            Point b = quad[(i + 1) % 4];
            if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < 0) {
                return false;
            }
        }
        return true;
    }

    private static Bitmap photo(Point[] sheet) {
        int[] pixels = new int[400 * 300];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i sits at x = i % 400, y = i / 400 in row-major order. A null sheet gives an
            // all-dark photo.
            pixels[i] = sheet != null && inside(sheet, i % 400, i / 400) ? 0xfff0f0f0 : 0xff303030;
        }
        return Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void detectorFindsTheSheetsCornersInOrderAndNothingOnAPlainPhoto() {
        DocumentDetector.DocumentBounds bounds = DocumentDetector.getDocumentBounds(photo(SHEET));
        for (int i = 0; i < 4; i++) {
            assertEquals(SHEET[i].x, bounds.points[i].x, 4);
            assertEquals(SHEET[i].y, bounds.points[i].y, 4);
        }
        // 310 is the span of SHEET's x values from 40 to 350, and 220 the span of its y values
        // from 40 to 260.
        assertEquals(310, bounds.boundingRect.width(), 6);
        assertEquals(220, bounds.boundingRect.height(), 6);

        assertNull(DocumentDetector.getDocumentBounds(photo(null)));
    }

    /**
     * A sheet on the right of a landscape photo has x > y at every corner; its corners are given
     * in no particular order. Colour marks: red top-left, green top-right, blue bottom-right.
     */
    @Test
    public void warperOrdersTheCornersAndTakesTheShorterOppositeEdges() throws Exception {
        Mat image = new Mat(600, 800, CvType.CV_8UC3, new Scalar(50, 50, 50));
        org.opencv.core.Point[] sheet = {new org.opencv.core.Point(420, 40), new org.opencv.core.Point(760, 60),
                new org.opencv.core.Point(740, 380), new org.opencv.core.Point(440, 360)};
        Imgproc.fillPoly(image, Arrays.asList(new MatOfPoint(sheet)), new Scalar(255, 255, 255));
        Imgproc.circle(image, new org.opencv.core.Point(445, 65), 20, new Scalar(0, 0, 255), -1);
        Imgproc.circle(image, new org.opencv.core.Point(735, 85), 20, new Scalar(0, 255, 0), -1);
        Imgproc.circle(image, new org.opencv.core.Point(715, 355), 20, new Scalar(255, 0, 0), -1);
        File photo = File.createTempFile("photo", ".png");
        File page = File.createTempFile("page", ".png");
        Imgcodecs.imwrite(photo.getPath(), image);

        // Corners are passed as bottom-right, bottom-left, top-left, top-right. The top edge is
        // about 340.6 long and the bottom about 300.7, while both sides are about 320.6. Taking
        // the shorter of each pair gives the expected 300x320 page.
        DocumentWarper.warpDocument(photo.getPath(), page.getPath(),
                new Point[]{new Point(740, 380), new Point(440, 360), new Point(420, 40), new Point(760, 60)});

        Mat warped = Imgcodecs.imread(page.getPath());
        assertEquals(300, warped.cols());
        assertEquals(320, warped.rows());
        // Mat.get(row, col) returns BGR. Red (0,0,255) must sit 20 px inside the top-left, green
        // the top-right, blue the bottom-right, and the unmarked bottom-left stays white.
        assertArrayEquals(new double[]{0, 0, 255}, warped.get(20, 20), 1);
        assertArrayEquals(new double[]{0, 255, 0}, warped.get(20, 280), 1);
        assertArrayEquals(new double[]{255, 0, 0}, warped.get(300, 280), 1);
        assertArrayEquals(new double[]{255, 255, 255}, warped.get(300, 20), 1);
    }
}
