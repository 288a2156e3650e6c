/*
 * Drives FourPointsCropOverlay with synthetic touch events. overlay builds one on a 400x600
 * imaging rect with a chosen square-crop mode. drag presses a corner, moves it by a delta and
 * lifts. corners prints the four corners in order. The tests cover free dragging, axis-parallel
 * dragging in mode 1, the fixed ratios of modes 916 and 34, and the cropper's first corners in
 * bitmap space.
 */
package com.mibebex.ovbtools.tools.cropper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mibebex.ovbtools.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The overlay's imaging rect is 400 x 600 px; at the test's density the corners start 20 px inside
 * it, and a corner is caught within 20 px.
 */
public class FourPointsCropOverlayTest extends AppTest {

    private static FourPointsCropOverlay overlay(int squareCrop) {
        FourPointsCropOverlay overlay = new FourPointsCropOverlay(RuntimeEnvironment.getApplication());
        overlay.setSquareCrop(squareCrop);
        overlay.setImagingRect(new Rect(0, 0, 400, 600));
        return overlay;
    }

    private static void drag(FourPointsCropOverlay overlay, int corner, int dx, int dy) {
        // Starts from the corner's current position so that the DOWN event lands on it, well
        // within the 20 px catch radius.
        int x = overlay.getPoints()[corner].x;
        int y = overlay.getPoints()[corner].y;
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(overlay, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(FourPointsCropOverlay overlay, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String corners(FourPointsCropOverlay overlay) {
        StringBuilder corners = new StringBuilder();
        for (FourPointsCropPoint point : overlay.getPoints()) {
            corners.append(point.x).append(',').append(point.y).append(' ');
        }
        return corners.toString().trim();
    }

    @Test
    public void cropperPlacesTheCornersOnItsFirstLayout() {
        FourPointsCropper cropper = new FourPointsCropper(RuntimeEnvironment.getApplication());
        cropper.setBitmap(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
        cropper.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        cropper.layout(0, 0, 400, 600);
        // The 200x300 bitmap fills the 400x600 view at scale 2, so the 20 px inset becomes 10
        // bitmap px. That puts the corners at x 10 and 190 and y 10 and 290.
        assertEquals("[Point(10, 10), Point(190, 10), Point(190, 290), Point(10, 290)]", Arrays.toString(cropper.getPointsInBitmapSpace()));
    }

    @Test
    public void freeDragMovesOneCornerUndoesBadMovesAndStaysInTheImage() {
        FourPointsCropOverlay overlay = overlay(0);
        assertEquals("20,20 380,20 380,580 20,580", corners(overlay));
        drag(overlay, 2, -80, -80);
        // Corner 2 moves from 380,580 to 300,500, and the other three stay put.
        assertEquals("20,20 380,20 300,500 20,580", corners(overlay));

        // Moving corner 0 to 300,400, or onto corner 1 at 380,20, is expected to be undone,
        // leaving every corner where it was.
        drag(overlay, 0, 280, 380);
        assertEquals("20,20 380,20 300,500 20,580", corners(overlay));
        drag(overlay, 0, 360, 0);
        assertEquals("20,20 380,20 300,500 20,580", corners(overlay));

        // Corner 3 pushed towards -30,630 ends at 0,600, held at the image's edge.
        drag(overlay, 3, -50, 50);
        assertEquals("20,20 380,20 300,500 0,600", corners(overlay));
    }

    @Test
    public void axisParallelDragMovesTheNeighboursAndAnUndoneMoveRestoresThem() {
        FourPointsCropOverlay overlay = overlay(1);
        // In mode 1, moving corner 0 to 50,60 carries corner 1's y and corner 3's x with it, so
        // the edges stay axis-parallel. Corner 1's later move then changes corner 0's y and corner
        // 2's x.
        drag(overlay, 0, 30, 40);
        assertEquals("50,60 380,60 380,580 50,580", corners(overlay));
        drag(overlay, 1, -30, 20);
        assertEquals("50,80 350,80 350,580 50,580", corners(overlay));

        // Corner 0 moved to 350,80 would meet corner 1. The move is undone and the neighbours it
        // shifted are restored too.
        drag(overlay, 0, 300, 0);
        assertEquals("50,80 350,80 350,580 50,580", corners(overlay));
    }

    @Test
    public void ratioDragsKeepWidthToHeight() {
        for (int squareCrop : new int[]{916, 34}) {
            FourPointsCropOverlay overlay = overlay(squareCrop);
            // Corners 0 and 2 are each pulled 10 px outward. The asserts then require a level top
            // edge, an upright right edge, and a width-to-height ratio of 0.5625 for 916 and 0.75
            // for 34, within 0.01.
            drag(overlay, 0, -10, -10);
            drag(overlay, 2, 10, 10);
            FourPointsCropPoint[] points = overlay.getPoints();
            assertEquals(points[0].y, points[1].y);
            assertEquals(points[1].x, points[2].x);
            assertEquals(squareCrop == 916 ? 0.5625 : 0.75,
                    (points[1].x - points[0].x) / (double) (points[3].y - points[0].y), 0.01);
        }
    }
}
