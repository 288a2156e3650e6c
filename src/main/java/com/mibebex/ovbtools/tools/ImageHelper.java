package com.mibebex.ovbtools.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files as the capture screens use them. Sizes from getImageSize are those of the stored
 * pixels; loaded and saved images are turned upright by their EXIF orientation first.
 */
public class ImageHelper {

    public static Rect getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * The size as loadImage and the warp see the image: turned upright by its EXIF orientation.
     */
    public static Rect getUprightImageSize(String path) {
        return rotateRectByOrientation(getImageSize(path), getOrientation(path));
    }

    /**
     * A rect of the same size turned by 90 or 270 degrees swaps width and height.
     */
    public static Rect rotateRectByOrientation(Rect rect, int orientation) {
        if (orientation == 90 || orientation == 270) {
            return new Rect(0, 0, rect.height(), rect.width());
        }
        return new Rect(0, 0, rect.width(), rect.height());
    }

    /**
     * Loads the image halved as often as needed to fit reqWidth x reqHeight; null when it can't be
     * read.
     */
    public static Bitmap loadImage(String path, int reqWidth, int reqHeight) {
        Rect size = getImageSize(path);
        if (size.width() <= 0 || size.height() <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (size.width() / sampleSize > reqWidth || size.height() / sampleSize > reqHeight) {
            sampleSize *= 2;
        }
        return loadUpright(path, sampleSize);
    }

    public static boolean saveBitmapCropped(String sourcePath, String destinationPath, Rect crop) {
        Bitmap bitmap = loadUpright(sourcePath, 1);
        if (bitmap == null) {
            return false;
        }
        return save(Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height()), destinationPath);
    }

    /**
     * Scales the image down, in place, so that its longer side is at most maxSize.
     */
    public static boolean resizeImageToFit(String path, int maxSize) {
        Rect size = getImageSize(path);
        if (maxSize <= 0 || Math.max(size.width(), size.height()) <= maxSize) {
            return false;
        }
        Bitmap bitmap = loadUpright(path, 1);
        if (bitmap == null) {
            return false;
        }
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return save(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true), path);
    }

    private static Bitmap loadUpright(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int degrees = getOrientation(path);
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The EXIF orientation in degrees, 0 when there is none.
     */
    private static int getOrientation(String path) {
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            Log.d("image", "no EXIF data: " + path);
        }
        return degrees;
    }

    private static boolean save(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
