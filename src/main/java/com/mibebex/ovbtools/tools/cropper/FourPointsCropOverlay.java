/*
 * Draws and edits a four-corner crop quadrilateral over an image area inside a view. The host
 * passes the image's on-screen rect through setImagingRect, which also sets the shared clamp
 * bounds of every corner point and places the starting corners. Each change to the points rebuilds
 * two paths, a shaded frame with the quad cut out and the quad's outline, which onDraw paints
 * together with a round handle per corner. A drag that starts on a handle moves that corner, and
 * in the constrained modes chosen by setSquareCrop its neighbours as well. A move that leaves two
 * corners equal or the quad not convex is rolled back.
 */
package com.mibebex.ovbtools.tools.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.tools.ViewHelper;

class FourPointsCropOverlay extends View
{
    /**
     * Sizes given in dp; init converts each to pixels once per instance, which is why these are
     * mutable instance fields rather than constants.
     */
    private int INITIAL_POINT_INSET = 20;
    private int POINT_RADIUS = 8;
    private int LINES_WIDTH = 4;
    private int TOUCH_RADIUS = 20;
    /**
     * Translucent black, alpha 150 of 255, laid over the image outside the crop quad.
     */
    private static final int SHADE_COLOR = Color.argb( 150, 0, 0, 0 ); 

    /**
     * Image area in view pixels, held by reference; while it is null no points or paths are built.
     */
    private Rect imagingRect;
    /**
     * Corners in clockwise screen order: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
     * as initPoints places them; a corner's neighbours are index ±1 mod 4 and its opposite is
     * index +2 mod 4.
     */
    private FourPointsCropPoint[] points = null;
    private Paint pointsPaint;
    private Paint linesPaint;
    private Paint clearPaint;
    private Paint shadePaint;
    /**
     * The image rect plus the crop quad as two sub-paths; buildPath sets even-odd filling so the
     * quad becomes a hole in the shade.
     */
    private Path wholePath;
    private Path linePath;
    
    /**
     * Corner grabbed by the last ACTION_DOWN; a negative value means none, and ACTION_MOVE is then
     * passed on.
     */
    private int touchedPointIndex;
    /**
     * Pointer position of the last accepted move; each ACTION_MOVE measures its delta from here,
     * so after a rejected move the next delta still includes the rejected distance.
     */
    private int touchX;
    private int touchY;
    /**
     * Crop mode: 0 or less lets the grabbed corner move freely, 1 keeps edges horizontal and
     * vertical by moving the neighbours along, and 916 and 34 hold a 9:16 or 3:4 width-to-height
     * ratio.
     */
    private int squareCrop;
    
    
    public FourPointsCropOverlay(Context context)
    {
        super(context);
        init();
    }

    public FourPointsCropOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() 
    {
        // The conversion must run before the paints are made, because the line paint's stroke
        // width reads the converted LINES_WIDTH.
        INITIAL_POINT_INSET = ViewHelper.dp2px( INITIAL_POINT_INSET, getContext() );
        POINT_RADIUS = ViewHelper.dp2px( POINT_RADIUS, getContext() );
        LINES_WIDTH = ViewHelper.dp2px( LINES_WIDTH, getContext() );
        TOUCH_RADIUS = ViewHelper.dp2px( TOUCH_RADIUS, getContext() );

        pointsPaint = new Paint();
        pointsPaint.setColor( getContext().getResources().getColor( R.color.TEXT_LIGHT_BLUE ) );
        pointsPaint.setAntiAlias( true );
        pointsPaint.setStyle( Paint.Style.FILL );
        
        linesPaint = new Paint();
        linesPaint.setColor( Color.WHITE );
        linesPaint.setAntiAlias( true );
        linesPaint.setStrokeWidth( LINES_WIDTH );
        linesPaint.setStyle( Paint.Style.STROKE );
        
        shadePaint = new Paint();
        shadePaint.setStyle( Paint.Style.FILL );
        shadePaint.setAntiAlias( true );
        shadePaint.setColor( SHADE_COLOR );
 
        clearPaint = new Paint();
        clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
   }
    
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) 
    {
        super.onLayout( changed, left, top, right, bottom );
        
        // Builds points once a rect is known; points that already exist are kept across layouts.
        initPointsIfNeeded();
        buildPath();
    }

    public void setImagingRect( Rect rect ) 
    {
        // Bounds are static in FourPointsCropPoint, so this rect becomes the clamp area for every
        // point; points already present are not moved into the new rect.
        FourPointsCropPoint.setBounds( rect );
        imagingRect = rect;
        initPointsIfNeeded();
        buildPath();
    }

    private void initPointsIfNeeded() 
    {
        if( points == null )
            initPoints();
    }
    
    /**
     * Places the four corners INITIAL_POINT_INSET pixels in from the rect's edges, first shrinking
     * the rect to the target ratio in modes 916 and 34. An absent or zero-width rect clears the
     * points and asks for another layout, whose onLayout tries again.
     */
    public void initPoints()
    {
        if( imagingRect == null || imagingRect.width() <= 0 )
        {
            points = null;
            requestLayout();
            return;
        }
        // Works on a copy so imagingRect, which is also the clamp bounds, stays unchanged.
        Rect rect = new Rect( imagingRect );
        int newWidth = rect.right - rect.left;
        
        // Fit the initial crop area to the 9:16 or 3:4 aspect ratio
        if( squareCrop == 916 || squareCrop == 34 )
        {
            float targetRatio = 0.75f;
            if( squareCrop == 916 )
                targetRatio = 0.5625f;
            
            // if parent view height allows us, keep it at its max value
            int difference = (int) ((rect.height() - (double) newWidth / (double) targetRatio) / 2);
            // difference is half the height left over after giving the full width its ratio
            // height; example, a 400x600 rect in mode 34: 400/0.75 = 533.3, difference =
            // (600-533.3)/2 = 33, and the rect is trimmed 33 px top and bottom to 400x534.
            if( difference < 0 )
            {
                // Parent view doesnt allow it so scale our view slightly
                int oldWidth = rect.width();
                int oldHeight = rect.height();
                // Too short for the full width, so the width is taken from the full height;
                // example, 400x600 in mode 916: 600*0.5625 = 337, paddingHor = (400-337)/2 = 31,
                // giving a 338-wide rect centred horizontally.
                newWidth = (int) (rect.height() * targetRatio);

                int paddingHor = (oldWidth - newWidth) / 2;
                rect.top = imagingRect.top;
                rect.bottom = oldHeight + imagingRect.top;
                rect.left = imagingRect.left + paddingHor;
                rect.right = imagingRect.left + oldWidth - paddingHor;
            }
            else
            {
                rect.top += difference;
                rect.bottom -= difference;
            }
        }
        
        points = new FourPointsCropPoint[ 4 ];
        points[ 0 ] = new FourPointsCropPoint( INITIAL_POINT_INSET + rect.left, INITIAL_POINT_INSET + rect.top );
        points[ 1 ] = new FourPointsCropPoint( rect.width() - INITIAL_POINT_INSET + rect.left, INITIAL_POINT_INSET + rect.top );
        points[ 2 ] = new FourPointsCropPoint( rect.width() - INITIAL_POINT_INSET + rect.left, rect.height() - INITIAL_POINT_INSET + rect.top );
        points[ 3 ] = new FourPointsCropPoint( INITIAL_POINT_INSET + rect.left, rect.height() - INITIAL_POINT_INSET + rect.top );
        buildPath();
    }

    /**
     * Scratch width and height of the current quad, written by the ratio branches of onTouchEvent.
     */
    float width = 0;
    float height = 0;
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // With no points there is nothing to drag, so the event goes to the default handling.
        if( points == null )
            return super.onTouchEvent( event );
        if( event.getActionMasked() == MotionEvent.ACTION_DOWN )
        {
            // Hit test: the first corner whose distance from the pointer is at most TOUCH_RADIUS
            // is grabbed, and returning true asks for the rest of the gesture.
            for( int i = 0; i < 4; i++ )
            {
                FourPointsCropPoint point = points[i];
                int distanceX = (int) (point.x - event.getX());
                int distanceY = (int) (point.y - event.getY());
                if( Math.sqrt( distanceX * distanceX + distanceY * distanceY ) <= TOUCH_RADIUS )
                {
                    touchedPointIndex = i;
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    return true;
                }
            }
        }
        else if( event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT || event.getActionMasked() == MotionEvent.ACTION_OUTSIDE )
        {
            // Cancel or leaving the view drops the grabbed corner, so later moves do nothing.
            if( touchedPointIndex >= 0 )
            {
                touchedPointIndex = -1;
                return true;
            }
        }
        else if( event.getActionMasked() == MotionEvent.ACTION_MOVE )
        {
            if( touchedPointIndex < 0 )
                return super.onTouchEvent( event );
            FourPointsCropPoint touchedPoint = points[touchedPointIndex];
            // Snapshot of all four corners, so a rejected move can be undone in full, neighbours
            // included.
            Point[] oldPoints = new Point[ 4 ];
            for( int i = 0; i < 4; i++ )
                oldPoints[ i ] = points[ i ].toPoint();
            
            float ratio = 0.75f;
            if(squareCrop == 916) {
            	ratio = 0.5625f;
            }
            
            float moveX = event.getX() - touchX;
            float moveY = event.getY() - touchY;
            if( squareCrop > 0 ) 
            {
                // p1 and p2 are the corners before and after the grabbed one, wrapping around, and
                // fourthPoint is the opposite one; grabbing 0 gives p1 = 3, p2 = 1 and opposite 2.
                int p1 = touchedPointIndex - 1;
                if( p1 < 0 )
                    p1 = 3;
                FourPointsCropPoint p1Point = points[p1];
                int p2 = touchedPointIndex + 1;
                if( p2 > 3 )
                    p2 = 0;
                FourPointsCropPoint p2Point = points[p2];
                int p3 = touchedPointIndex + 2;
                if( touchedPointIndex == 2 )
                    p3 = 0;
                else if( touchedPointIndex == 3 )
                    p3 = 1;
                FourPointsCropPoint fourthPoint = points[ p3 ];
                
                if( squareCrop == 1 )
                {
                    // Corners 0 and 2 share their x with the previous corner and their y with the
                    // next, and corners 1 and 3 the reverse, so moving each neighbour along one
                    // axis keeps every edge horizontal or vertical while the grabbed corner moves
                    // on both.
                    if( touchedPointIndex % 2 == 0 )
                    {
                        p1Point.move( moveX, 0 );
                        p2Point.move( 0, moveY );
                    }
                    else
                    {
                        p1Point.move( 0, moveY );
                        p2Point.move( moveX, 0 );
                    }
                }
                else if(  squareCrop == 916 || squareCrop == 34 )
                {
                    // size is half the drag distance; the drag's length sets how much the quad
                    // scales, and its direction only picks growing or shrinking.
                    float size = (float) Math.sqrt( (Math.pow( moveX, 2 ) + Math.pow( moveY, 2 )) ) / (2f);
                    
                    // Top-Left
                    if( touchedPointIndex == 0 ) 
                    {
                        
                            // Corner 0 takes only drags whose deltas share a sign, along the
                            // up-left/down-right diagonal; mixed signs, or one delta zero and the
                            // other not, are ignored.
                            if( Math.signum( moveX ) != Math.signum( moveY ) )
                                return super.onTouchEvent( event );
                            // Up and left pulls the corner away from the fixed opposite corner, so
                            // the quad grows.
                            boolean fromBottomRight = Math.signum( moveX ) == -1 && Math.signum( moveY ) == -1;
                            width = (float) (p2Point.x - touchedPoint.x);
                            height = (float) (p1Point.y - touchedPoint.y);
                            
                            double restOfDiagonal = (Math.sqrt( Math.pow( fourthPoint.x - touchedPoint.x, 2 ) + Math.pow( fourthPoint.y - touchedPoint.y, 2 ) ));
                            
                            // Scale factor of the drag against the diagonal; example: width 300,
                            // diagonal 500 and drag (-30,-40) give size 25 and dragA = 525/500 =
                            // 1.05, so newWidth = 315 and in mode 34 newHeight = 315/0.75 = 420.
                            float dragA = (float) ((size + restOfDiagonal) / restOfDiagonal);
                            float newWidth;
                            if( fromBottomRight ) 
                                newWidth = width * dragA;
                            else
                                newWidth = width / dragA;
                            float newHeight = newWidth / ratio;
                            
                            // Check if anything exceeds bounds
                            float trueMoveX = (touchedPoint.x - (p2Point.x - newWidth)) * -1;
                            // These moves bring the edges to newWidth and newHeight with the
                            // opposite corner fixed; continuing the example, trueMoveX = -(-300 +
                            // 315) = -15, and with a current height of 400, trueMoveY = -(-400 +
                            // 420) = -20.
                            float trueMoveY = (touchedPoint.y - (p1Point.y - newHeight)) * -1;
                            // All three moving points are tested before any of them moves, because
                            // move clamps each point on its own and a partial clamp would break
                            // the ratio; if one would leave the bounds the whole step is dropped.
                            boolean exceedsBounds = p1Point.checkBounds( trueMoveX, 0 );
                            exceedsBounds |= p2Point.checkBounds( 0, trueMoveY );
                            exceedsBounds |= touchedPoint.checkBounds( trueMoveX, trueMoveY ); 
                            
                            if( exceedsBounds )
                                return super.onTouchEvent( event );
                            
                            // Each neighbour moves along one axis, keeping the quad a rectangle
                            // anchored at the opposite corner.
                            p1Point.move( trueMoveX, 0 );
                            p2Point.move( 0, trueMoveY );
                            touchedPoint.move( trueMoveX, trueMoveY );
                    }
                    
                    // Top-Right
                    if( touchedPointIndex == 1 ) 
                    {
                        
                        
                        // Corners 1 and 3 sit on the other diagonal, so they take only drags whose
                        // deltas differ in sign.
                        if( Math.signum( moveX ) == Math.signum( moveY ) )
                            return super.onTouchEvent( event );
                        
                        boolean fromBottomLeft = Math.signum( moveX ) == 1 && Math.signum( moveY ) == -1;
                        // Here p1 lies left of the grabbed corner, so width is negative and
                        // newHeight below is negated to come out positive; the move formulas then
                        // match corner 0's with the axes of p1 and p2 swapped.
                        width = (float) (p1Point.x - touchedPoint.x);
                        height = (float) (p2Point.y - touchedPoint.y);
                        
                        double restOfDiagonal = (Math.sqrt( Math.pow( fourthPoint.x - touchedPoint.x, 2 ) + Math.pow( fourthPoint.y - touchedPoint.y, 2 ) ));
                        
                        float dragA = (float) ((size + restOfDiagonal) / restOfDiagonal);
                        float newWidth;
                        if( fromBottomLeft ) 
                            newWidth = width * dragA;
                        else
                            newWidth = width / dragA;
                        float newHeight = - newWidth / ratio;
                        
                        // Check if anything exceeds bounds
                        float trueMoveX = (touchedPoint.x - (p1Point.x - newWidth)) * -1;
                        float trueMoveY = (touchedPoint.y - (p2Point.y - newHeight)) * -1;
                        boolean exceedsBounds = p1Point.checkBounds( 0, trueMoveY );
                        exceedsBounds |= p2Point.checkBounds( trueMoveX, 0 );
                        exceedsBounds |= touchedPoint.checkBounds( trueMoveX, trueMoveY ); 
                        
                        if( exceedsBounds )
                            return super.onTouchEvent( event );
                        
                        p1Point.move( 0, trueMoveY );
                        p2Point.move( trueMoveX, 0 );
                        touchedPoint.move( trueMoveX, trueMoveY );
                
                    }
                    
                    // Bottom-Right
                    if( touchedPointIndex == 2 ) 
                    {
                        double restOfDiagonal = 0;
                        
                            if( Math.signum( moveX ) != Math.signum( moveY ) )
                                return super.onTouchEvent( event );
                            // Corner 2 mirrors corner 0: width and height come out negative, and a
                            // down-right drag, away from corner 0, grows the quad.
                            boolean fromTopLeft = Math.signum( moveX ) == 1 && Math.signum( moveY ) == 1;
                            width = (float) (p2Point.x - touchedPoint.x);
                            height = (float) (p1Point.y - touchedPoint.y);
                            
                            restOfDiagonal = (Math.sqrt( Math.pow( fourthPoint.x - touchedPoint.x, 2 ) + Math.pow( fourthPoint.y - touchedPoint.y, 2 ) ));
                            
                            float dragA = (float) ((size + restOfDiagonal) / restOfDiagonal);
                            float newWidth;
                            if( fromTopLeft ) 
                                newWidth = width * dragA;
                            else
                                newWidth = width / dragA;
                            float newHeight = newWidth / ratio;
                            
                            // Check if anything exceeds bounds
                            float trueMoveX = (touchedPoint.x - (p2Point.x - newWidth)) * -1;
                            float trueMoveY = (touchedPoint.y - (p1Point.y - newHeight)) * -1;
                            boolean exceedsBounds = p1Point.checkBounds( trueMoveX, 0 );
                            exceedsBounds |= p2Point.checkBounds( 0, trueMoveY );
                            exceedsBounds |= touchedPoint.checkBounds( trueMoveX, trueMoveY ); 
                            
                            if( exceedsBounds )
                                return super.onTouchEvent( event );
                            
                            p1Point.move( trueMoveX, 0 );
                            p2Point.move( 0, trueMoveY );
                            touchedPoint.move( trueMoveX, trueMoveY );
                    }
                    
                    // Bottom-Left
                    if( touchedPointIndex == 3) 
                    {
                        double restOfDiagonal = 0;
                        
                            if( Math.signum( moveX ) == Math.signum( moveY ) )
                                return super.onTouchEvent( event );
                            
                            // Corner 3 mirrors corner 1: a down-left drag, away from corner 1,
                            // grows the quad.
                            boolean fromTopRight = Math.signum( moveX ) == -1 && Math.signum( moveY ) == 1;
                            width = (float) (p1Point.x - touchedPoint.x);
                            height = (float) (p2Point.y - touchedPoint.y);
                            
                            restOfDiagonal = (Math.sqrt( Math.pow( fourthPoint.x - touchedPoint.x, 2 ) + Math.pow( fourthPoint.y - touchedPoint.y, 2 ) ));
                            
                            float dragA = (float) ((size + restOfDiagonal) / restOfDiagonal);
                            float newWidth;
                            if( fromTopRight ) 
                                newWidth = width * dragA;
                            else
                                newWidth = width / dragA;
                            float newHeight = - newWidth / ratio;
                            
                            // Check if anything exceeds bounds
                            float trueMoveX = (touchedPoint.x - (p1Point.x - newWidth)) * -1;
                            float trueMoveY = (touchedPoint.y - (p2Point.y - newHeight)) * -1;
                            boolean exceedsBounds = p1Point.checkBounds( 0, trueMoveY );
                            exceedsBounds |= p2Point.checkBounds( trueMoveX, 0 );
                            exceedsBounds |= touchedPoint.checkBounds( trueMoveX, trueMoveY ); 
                            
                            if( exceedsBounds )
                                return super.onTouchEvent( event );
                            
                            p1Point.move( 0, trueMoveY );
                            p2Point.move( trueMoveX, 0 );
                            touchedPoint.move( trueMoveX, trueMoveY );
                    }
                }
            }

            // In free mode and mode 1 the grabbed corner follows the pointer exactly; the ratio
            // modes have already moved it.
            if( squareCrop <= 1 )
                touchedPoint.move( moveX, moveY );

            // A move that makes two corners meet, or makes the quad non-convex, is undone by
            // putting all four points back, since the ratio and axis-parallel modes also moved the
            // neighbours.
            if( checkUnicity() && checkConvex() )
            {
    
                // Only an accepted move advances the reference position.
                touchX = (int) event.getX();
                touchY = (int) event.getY();
            }
            else
            {
                for( int i = 0; i < 4; i++ )
                    points[ i ].setXY( oldPoints[ i ].x, oldPoints[ i ].y );
            }
            // Rebuilt after a rollback too, since the neighbours may have moved before being
            // restored.
            buildPath();
            invalidate();
        }
        return super.onTouchEvent( event );
    }
    
    /**
     * Rebuilds both paths from scratch from the current rect and points; it returns without
     * building until both exist.
     */
    private void buildPath() 
    {
        if( imagingRect == null || points == null )
            return;

        wholePath = new Path();
        wholePath.moveTo( imagingRect.left, imagingRect.top );
        wholePath.lineTo( imagingRect.right, imagingRect.top );
        wholePath.lineTo( imagingRect.right, imagingRect.bottom );
        wholePath.lineTo( imagingRect.left, imagingRect.bottom );
        wholePath.lineTo( imagingRect.left, imagingRect.top );
        wholePath.close();
        
        wholePath.moveTo( points[ 0 ].x, points[ 0 ].y );
        wholePath.lineTo( points[ 1 ].x, points[ 1 ].y );
        wholePath.lineTo( points[ 2 ].x, points[ 2 ].y );
        wholePath.lineTo( points[ 3 ].x, points[ 3 ].y );
        wholePath.lineTo( points[ 0 ].x, points[ 0 ].y );
        wholePath.close();
 
        // Even-odd filling turns the inner quad into a hole, so the shade covers only the image
        // outside the crop.
        wholePath.setFillType( Path.FillType.EVEN_ODD );
        
        linePath = new Path();
        linePath.moveTo( points[ 0 ].x, points[ 0 ].y );
        linePath.lineTo( points[ 1 ].x, points[ 1 ].y );
        linePath.lineTo( points[ 2 ].x, points[ 2 ].y );
        linePath.lineTo( points[ 3 ].x, points[ 3 ].y );
        linePath.lineTo( points[ 0 ].x, points[ 0 ].y );
        linePath.close();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        if( points == null )
            return;
        // Shade first, then outline, then handles, so the handles end up on top.
        canvas.drawPath( wholePath, shadePaint );
        canvas.drawPath( linePath, linesPaint );
        
        for( int i = 0; i < 4; i++ )
        {
            FourPointsCropPoint point = points[i];
            canvas.drawCircle( point.x, point.y, POINT_RADIUS, pointsPaint );
        }
     }
    
    public FourPointsCropPoint[] getPoints()
    {
        // Returns the live array, not a copy; changing its points changes the overlay.
        return points;
    }

    /**
     * Keeps the given array itself, which must hold four points, and clamps each into the current
     * bounds; unlike a drag, no uniqueness or convexity check is made here.
     */
    public void setPoints( FourPointsCropPoint[] points )
    {
        this.points = points;
        for( int i = 0; i < 4; i++ )
            this.points[i].applyBounds();

        buildPath();
        invalidate();
    }
    
    /**
     * False when any of the six corner pairs share both coordinates exactly.
     */
    private boolean checkUnicity() 
    {
        for( int i = 0; i < 3; i++ )
        {
            for( int j = i + 1; j < 4; j++ )
            {
                if( points[i].x == points[j].x && points[i].y == points[j].y )
                    return false;
            }
        }
        return true;
    }

	/**
	 * Compares, for each edge i to i+1, the side on which corner i+2 lies against the side found
	 * for the first edge; opposite signs fail, and a zero z never does. Example: for the square
	 * (0,0),(10,0),(10,10),(0,10) every edge gives z = -100, so the check passes.
	 */
	private boolean checkConvex() 
	{
		int lastZ = 0;
		for( int i = 0; i < 4; i++ ) 
		{
			Point M1 = points[i].toPoint();
			Point M2 = points[(i + 1) % 4].toPoint();
			Point V = new Point();
			V.x = M2.x - M1.x;
			V.y = M2.y - M1.y;
			
			// the sign of z tells on which side of the edge M1-M2 the point M3 lies
			Point M3 = points[(i + 2) % 4].toPoint();
	        int z = (M3.x * V.y - M3.y * V.x) + (V.x * M1.y - V.y * M1.x);
	        if(i == 0) 
	        {
	        	lastZ = z;
	        }
	        else 
	        {
	        	if((z > 0 && lastZ < 0) || (z < 0 && lastZ > 0)) 
	        	{
	        		return false;
	        	}
	        }
	     }
	     return true;
    }

    /**
     * Takes effect on the next drag and the next initPoints; existing points are not refitted.
     */
    public void setSquareCrop( int square )
    { 
        squareCrop = square;
    }
    
}
