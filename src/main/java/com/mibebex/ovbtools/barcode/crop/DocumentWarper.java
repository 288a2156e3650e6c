/*
 * Crops a quadrilateral out of a photo on disk and flattens it into a rectangle. searchForCorners
 * first orders the corners, and the edge lengths set the output size. OpenCV then builds a
 * perspective transform, applies it to the image read from photoPath and writes the result to
 * outputPath.
 */
package com.mibebex.ovbtools.barcode.crop;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class DocumentWarper {

    private static double dist(Point p1, Point p2) {

        double x = p1.x - p2.x;
        double y = p1.y - p2.y;

        return Math.sqrt((x * x) + (y * y));
    }

    /**
     * Converts Android points to OpenCV points so that both overloads share one path.
     */
    public static void warpDocument(String photoPath, String outputPath, android.graphics.Point[] points) {
        Point[] tmpPoints = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            tmpPoints[i] = new Point(points[i].x, points[i].y);
        }
        warpDocument(photoPath, outputPath, tmpPoints);
    }

    private static int searchForCornerIndex(Point[] _points, int signX, int signY) {
        double maxDist = Double.NEGATIVE_INFINITY;
        int idx = 0;

        for (int i = 0; i < _points.length; i++) {
            // Scores signX*x + signY*y, e.g. (1,1) gives 30 for (10,20); the highest score wins,
            // negative ones too.
            double dist = signX * _points[i].x + signY * _points[i].y;

            if (dist > maxDist) {
                idx = i;
                maxDist = dist;
            }
        }
        return idx;
    }

    /**
     * Top-left minimises x+y and bottom-right maximises it; top-right maximises x-y and
     * bottom-left maximises y-x. Each search scans all points on its own.
     */
    private static Point[] searchForCorners(Point[] _points) {
        Point topLeft = _points[searchForCornerIndex(_points, -1, -1)];
        Point topRight = _points[searchForCornerIndex(_points, 1, -1)];
        Point bottomRight = _points[searchForCornerIndex(_points, 1, 1)];
        Point bottomLeft = _points[searchForCornerIndex(_points, -1, 1)];
        return new Point[]{topLeft, topRight, bottomRight, bottomLeft};
    }
    
    public static void warpDocument(String photoPath, String outputPath, Point[] _points) {

        _points = searchForCorners(_points);
        Point topLeft = _points[0];
        Point topRight = _points[1];
        Point bottomRight = _points[2];
        Point bottomLeft = _points[3];

        double widthA = dist(topLeft, topRight);
        double widthB = dist(bottomLeft, bottomRight);
        double lengthA = dist(topLeft, bottomLeft);
        double lengthB = dist(topRight, bottomRight);
        // The shorter edge of each opposite pair sets the size; a top of 400 and a bottom of 380
        // give a width of 380.
        double width = Math.min(widthA, widthB);
        double height = Math.min(lengthA, lengthB);

        //openCV stuff
        MatOfPoint2f src = new MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft);
        // Maps the ordered corners onto the pixel corners of the output rectangle, hence width-1
        // and height-1.
        MatOfPoint2f dst = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0), new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat transformMatrix = Imgproc.getPerspectiveTransform(src, dst);

        // The image is loaded from disk, so the points must be in that file's pixel coordinates.
        Mat source = Imgcodecs.imread(photoPath);
        Mat destination = new Mat(new Size(width, height), source.type());

        Imgproc.warpPerspective(source, destination, transformMatrix, new Size(width, height));
        source.release();

        Imgcodecs.imwrite(outputPath, destination);
        destination.release();
    }
}
