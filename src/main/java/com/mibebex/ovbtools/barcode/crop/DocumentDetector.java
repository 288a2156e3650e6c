/*
 * Finds the largest roughly rectangular outline in a photo and returns its bounding box and four
 * corner points. getDocumentBounds turns the bitmap into a blurred grayscale Mat and runs four
 * edge or threshold passes over it. From every pass it keeps polygon contours whose corners are
 * close to right angles and whose area is above 1000. The candidate with the largest bounding box
 * wins. searchForCorners, using getNearestPoint, then matches that polygon's vertices to the
 * corners of its box.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class DocumentDetector {

    private static final boolean DEBUG = false;

    /**
     * Result holder: boundingRect is in bitmap pixel coordinates, and points holds four corners
     * ordered top-left, top-right, bottom-right, bottom-left relative to that box.
     */
    public static class DocumentBounds {
        android.graphics.Rect boundingRect;
        android.graphics.Point[] points;
    }

    /**
     * Returns null for a null bitmap, or when no pass produces a qualifying polygon with at least
     * four vertices.
     */
    public static DocumentBounds getDocumentBounds(
            Bitmap photo) {

        if (null == photo) {
            return null;
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(photo, mat);

        // Reduces the image to one channel and smooths it with a 9-pixel median, so that small
        // texture does not produce stray contours.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        Imgproc.medianBlur(mat, mat, 9);

        double maxArea = 0.0;
        int maxIdx = 0;
        List<Rect> allRects = new ArrayList<>();

        MatOfPoint2f sPoints = null;

        // Passes 0 and 1 use Canny with different hysteresis thresholds, each dilated once to
        // close small gaps in edges. Passes 2 and 3 use a binary threshold of (i+1)*255/4 in
        // integer math: 191 for pass 2 and 255 for pass 3. Candidates from all passes compete for
        // the same maximum.
        for (int i = 0; i < 4; i++) {
            Mat tmp = new Mat();

            if (i == 0) {
				/*CANNY METHOD (with some THRESHOLDING)!*/
                Imgproc.Canny(mat, tmp, 12, 18, 3, false);
                Imgproc.dilate(tmp, tmp, new Mat(), new Point(-1, -1), 1);
            } else if (i == 1) {
                Imgproc.Canny(mat, tmp, 10, 35, 3, false);
                Imgproc.dilate(tmp, tmp, new Mat(), new Point(-1, -1), 1);
            } else {
                /*MULTI-VALUE THRESHOLD*/
                Imgproc.threshold(mat, tmp, (((i + 1) * 255) / 4), 255, Imgproc.THRESH_BINARY);
            }

            List<MatOfPoint> mpoints = new ArrayList<>();
            // RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE
            // compresses straight runs into their end points.
            Imgproc.findContours(tmp, mpoints, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

            for (MatOfPoint mp : mpoints) {
                //approximate each contour with polygon
                MatOfPoint2f approx = new MatOfPoint2f();
                MatOfPoint2f mpf = new MatOfPoint2f(mp.toArray());

                //contour perimeter
                double perim = Imgproc.arcLength(mpf, true);
                // The tolerance is 2.1% of the perimeter; a 400-pixel perimeter allows vertices to
                // drift 8.4 pixels, so slightly bent edges collapse into one side.
                Imgproc.approxPolyDP(mpf, approx, perim * 0.021, true);
                mpf.release();

                //we want only contours of high enough area (that will be our document)
                double area = Math.abs(Imgproc.contourArea(mp));
                // The contour is released once its area is read; approx keeps the simplified copy
                // used below.
                mp.release();
                if (area <= 1000) continue;

                //we want only polygons whose corners are all close to right angles (|cosine| < 0.4)
                int vtc = approx.rows();
                double mcos = 0;

                for (int j = 0; j < vtc; ++j) {
                    // Neighbours of vertex j are taken cyclically, so with four vertices j=0 pairs
                    // with vertices 3 and 1. mcos ends up as the worst corner's absolute cosine.
                    double cosine = Math.abs(angle(new Point(approx.get((j - 1 + vtc) % vtc, 0)), new Point(approx.get((j + 1 + vtc) % vtc, 0)), new Point(approx.get((j + vtc) % vtc, 0))));
                    mcos = Math.max(mcos, cosine);
                }
                // A corner passes when |cos| < 0.4, meaning the turn between the two edges lies
                // within roughly 66 to 114 degrees. One corner outside that range rejects the
                // whole polygon.
                if (mcos >= 0.4)    continue;

                Rect rect = Imgproc.boundingRect(new MatOfPoint(approx.toArray()));
                allRects.add(rect);

                // The comparison uses bounding-box area, not contour area. maxIdx follows the
                // largest box in allRects, while sPoints changes only when that new best polygon
                // has four or more vertices.
                if (rect.area() > maxArea) {
                    maxArea = rect.area();
                    maxIdx = allRects.size() - 1;

                    //polygon has at least 4 vertices (so approxPolyDP probably managed to fit polygon to detected shape), use it as DOCUMENT
                    if (approx.toArray().length >= 4)   sPoints = approx;
                }
            }

            tmp.release();
        }

        mat.release();

        if (null == sPoints) {
            return null;
        }

        DocumentBounds documentBounds = new DocumentBounds();
        // The box at maxIdx supplies both the returned rectangle and the reference corners used
        // for matching.
        Rect rect = allRects.get(maxIdx);

        documentBounds.boundingRect =
                new android.graphics.Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);

        Point[] p = sPoints.toArray();
        p = searchForCorners(p, rect);

        android.graphics.Point[] tempPoints = new android.graphics.Point[p.length];

        for (int i = 0; i < p.length; i++) {
            // The int cast truncates coordinates to whole pixels.
            tempPoints[i] = new android.graphics.Point((int) p[i].x, (int) p[i].y);
        }

        documentBounds.points = tempPoints;

        return documentBounds;
    }

    /**
     * computes cosine of angle between the two edges meeting at pt0
     */
    private static double angle(Point pt1, Point pt2, Point pt0) {
        // The vectors run from pt1 to pt0 and from pt0 to pt2. For example, pt1 (0,0), pt0 (10,0)
        // and pt2 (10,10) give a dot product of 0 and a cosine of 0, a right angle. The 1e-10 term
        // avoids division by zero when two points coincide.
        double dx1 = pt0.x - pt1.x;
        double dy1 = pt0.y - pt1.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2) / (Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Returns the distance from a point to the nearest of the rectangle's edge lines.
     */
    private static double getDistanceToRect(Point _vertex, Rect r) {

        //vertical lines
        double leftMin = Math.abs(_vertex.x - r.x);
        // Distances are to the infinite edge lines, not the segments. Example: point (5,50)
        // against a box at x=0, y=0, 100 by 100 gives left 5, right 95, top 50 and bottom 50, so
        // the result is 5.
        double rightMin = Math.abs(_vertex.x - (r.x + r.width));

        //horizontal lines
        double topMin = Math.abs(_vertex.y - r.y);
        double bottomMin = Math.abs(_vertex.y - (r.y + r.height));

        double minX = Math.min(leftMin, rightMin);
        double minY = Math.min(topMin, bottomMin);

        return Math.min(minX, minY);
    }

    /**
     * Averages getDistanceToRect over all points; an empty array divides 0.0 by zero and yields
     * NaN.
     */
    private static double getAvgDistToRect(Point[] _points, Rect r) {

        double minDist = 0;
        for (int i = 0; i <_points.length; i++)    minDist += getDistanceToRect(_points[i], r);

        return minDist /_points.length;
    }

    /**
     * Compares squared distances, skipping the square root because only the order matters. Ties
     * keep the earliest index, and an empty list returns 0.
     */
    private static int getNearestPoint(List<Point> _points, Point point) {

        double nearestDist = Double.MAX_VALUE;
        int nearestIdx = 0;

        for (int i = 0; i < _points.size(); i++) {

            //calculate distance to point
            double dist_x = _points.get(i).x - point.x;
            double dy = _points.get(i).y - point.y;

            double dist = dist_x * dist_x + dy * dy;

            if (dist < nearestDist) {
                nearestDist = dist;
                nearestIdx = i;
            }
        }
        return nearestIdx;
    }

    //We can get same point for multiple corners, so need to search
    private static Point[] searchForCorners(Point[] _points, Rect rect) {

        // Each match is removed before the next search, so the four corners are distinct vertices
        // even when one vertex is nearest to several box corners. At least four points are needed;
        // getDocumentBounds passes only polygons with four or more. Any extra vertices are
        // dropped.
        Point[] corners = new Point[4];
        List<Point> pointsLeft = new ArrayList<>();

        for (int i = 0; i < _points.length; i++)    pointsLeft.add(_points[i]);

        int idx = getNearestPoint(pointsLeft, new Point(rect.x, rect.y));
        corners[0] = pointsLeft.get(idx);
        pointsLeft.remove(idx);

        idx = getNearestPoint(pointsLeft, new Point(rect.x + rect.width, rect.y));
        corners[1] = pointsLeft.get(idx);
        pointsLeft.remove(idx);

        idx = getNearestPoint(pointsLeft, new Point(rect.x + rect.width, rect.y + rect.height));
        corners[2] = pointsLeft.get(idx);
        pointsLeft.remove(idx);

        idx = getNearestPoint(pointsLeft, new Point(rect.x, rect.y + rect.height));
        corners[3] = pointsLeft.get(idx);
        pointsLeft.remove(idx);

        return corners;
    }

}
