/*
 * Stacks an image view and the crop overlay in one layout and converts the crop corners between
 * view pixels and bitmap pixels. After each layout it computes where FIT_CENTER draws the bitmap
 * and hands that rect to the overlay, which uses it for shading, starting corners and clamp
 * bounds. Callers set a bitmap first, then read or write the corners in view space or in bitmap
 * space, in the overlay's clockwise order from top-left.
 */
package com.mibebex.ovbtools.tools.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FourPointsCropper extends RelativeLayout 
{
    /**
     * Mirrors the mode passed to the overlay so getSquareCrop can report it.
     */
    private int squareCrop;
    private ImageView imageView;
    private Bitmap bitmap;
    private FourPointsCropOverlay overlay;

    public FourPointsCropper( Context context )
    {
        super( context );
        init();
    }

    public FourPointsCropper( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    private void init()
    {
        imageView = new ImageView( getContext() );
        imageView.setAdjustViewBounds( true );
        imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
        overlay = new FourPointsCropOverlay( getContext() );
        LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        addView( imageView, layoutParams );
        // Added after the image, so the overlay is drawn above it and receives touches first.
        addView( overlay,  layoutParams );
    }

    public void setSquareCrop( int square )
    {
        squareCrop = square;
        if( overlay!= null )
            overlay.setSquareCrop( square );
    }

    public int getSquareCrop()
    {
        return squareCrop;
    }

    /**
     * The rect FIT_CENTER fills: the bitmap scaled by the smaller of the two fit ratios and
     * centred. Example: a 1080x1500 view with a 2160x1080 bitmap gives scale 0.5, a 1080x540 image
     * and rect (0,480,1080,1020). Without a bitmap or before layout it returns an empty rect,
     * which the overlay treats as no area.
     */
    Rect getImagingRect() 
    {
        if( bitmap == null || imageView.getWidth() == 0 )
            return new Rect( 0, 0, 0, 0 );
        float scaleX = ((float) imageView.getWidth()) / ((float) bitmap.getWidth());
        float scaleY = ((float) imageView.getHeight()) / ((float) bitmap.getHeight());
        float scale = Math.min( scaleX, scaleY );
        int imagingWidth = (int) (bitmap.getWidth() * scale);
        int imagingHeight = (int) (bitmap.getHeight() * scale);
        int paddingHor = imageView.getWidth() - imagingWidth;
        int paddingVer = imageView.getHeight() - imagingHeight;
        return new Rect( paddingHor / 2, paddingVer / 2, imagingWidth + paddingHor / 2, imagingHeight + paddingVer / 2 );
    }
    
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) 
    {
        // Set after super.onLayout, which gives the image view its new size; setImagingRect then
        // builds the overlay's path from the new rect.
        super.onLayout( changed, left, top, right, bottom );
        Rect rect = getImagingRect();
        overlay.setImagingRect( rect );
    }
    
    public void setBitmap( Bitmap bitmap )
    {
        this.bitmap = bitmap;
        imageView.setImageBitmap( bitmap );
        // initPoints runs against the rect from the last layout; the requested layout then passes
        // the rect for the new bitmap, which builds points only if none exist.
        overlay.initPoints();
        requestLayout();
    }
    
    public Bitmap getBitmap() 
    {
        return bitmap;
    }

    public void setCropEnabled( boolean enabled ) 
    {
        // GONE hides the overlay and stops it from getting touches; its points are kept.
        overlay.setVisibility( enabled ? View.VISIBLE : View.GONE );
    }

    public boolean isCropEnabled() 
    {
        return (overlay.getVisibility() == View.VISIBLE);
    }

    public void recycle() 
    {
        if( bitmap != null )
            bitmap.recycle();
        imageView.setImageBitmap( null );
        bitmap = null;
    }

    private void setCropToWholeRect() 
    {
        Rect rect = getImagingRect();
        // Corners in the overlay's order: top-left, top-right, bottom-right, bottom-left.
        FourPointsCropPoint[] points = new FourPointsCropPoint[] { new FourPointsCropPoint( rect.left, rect.top ), new FourPointsCropPoint( rect.right, rect.top ), new FourPointsCropPoint( rect.right, rect.bottom ), new FourPointsCropPoint( rect.left, rect.bottom ) };
        overlay.setPoints( points );
    }

    /**
     * Points are in view pixels and are copied into new crop points; the array must hold four, and
     * null resets the crop to the whole image.
     */
    public void setPoints( Point[] points ) 
    {  
        if( points == null )
        {
            setCropToWholeRect();
            return;
        }
        FourPointsCropPoint[] cropPoints = new FourPointsCropPoint[4];
        for( int i = 0; i < 4; i++ )
        {
            cropPoints[i] = new FourPointsCropPoint( points[i].x, points[i].y );
        }
        overlay.setPoints( cropPoints );
    }
    
    /**
     * Maps bitmap pixels to view pixels by dividing by the bitmap-to-screen scale and adding the
     * image offset, writing the results into the caller's Point objects. It reads the bitmap's
     * size, so a bitmap must be set.
     */
    public void setPointsInBitmapSpace( Point[] points ) 
    {  
        if( points == null )
        {
            setCropToWholeRect();
            return;
        }
        Rect imagingRect = getImagingRect();
        double scaleX = (double) bitmap.getWidth() / (double) imagingRect.width();
        double scaleY = (double) bitmap.getHeight() / (double) imagingRect.height();
        for( int i = 0; i < 4; i++ )
        {
            Point point = points[i];
            point.x = (int) (((double) point.x) / scaleX);
            point.y = (int) (((double) point.y) / scaleY);
            point.x += imagingRect.left;
            point.y += imagingRect.top;
        }
        setPoints( points );
    }
    
    /**
     * Returns fresh Points on each call, so callers may change them; null until the overlay has
     * points.
     */
    public Point[] getPoints() 
    {
        Point[] points = new Point[4];
        FourPointsCropPoint[] cropPoints = overlay.getPoints();
        if( cropPoints == null )
            return null;
        for( int i = 0; i < 4; i++ )
        {
            points[i] = cropPoints[i].toPoint();
        }
        return points;
    }

    /**
     * Inverse of setPointsInBitmapSpace, truncated to whole pixels; with rect (0,480,1080,1020)
     * and a 2160x1080 bitmap the scale is 2, so view point (540,750) becomes (540,270) and then
     * (1080,540).
     */
    public Point[] getPointsInBitmapSpace() 
    {
        if( bitmap == null )
            return null;
        Point[] points = getPoints();
        if( points == null )
            return null;
        Rect rect = getImagingRect();
        double scaleX = (double) bitmap.getWidth() / (double) rect.width();
        double scaleY = (double) bitmap.getHeight() / (double) rect.height();
        
        for( int i = 0; i < 4; i++ )
        {
            Point point = points[i];
            point.x -= rect.left;
            point.y -= rect.top;
            point.x = (int) ((double) point.x  * scaleX);
            point.y = (int) ((double) point.y  * scaleY);
        }

        return points;
    }
    
}
