/*
 * Holds one crop corner as integer view coordinates that can be moved, range-checked and clamped
 * against a rect that all instances share through a static field.
 */
package com.mibebex.ovbtools.tools.cropper;

import android.graphics.Point;
import android.graphics.Rect;

class FourPointsCropPoint
{
    public int y;
    public int x;
    /**
     * Static, so setting it from any overlay changes the bounds for every point; null or
     * zero-width bounds turn off all clamping and bound checks.
     */
    private static Rect bounds;

    public FourPointsCropPoint()
    { }
    
    public FourPointsCropPoint( int x, int y )
    {
        this.x = x;
        this.y = y;
    }
    
    public void setXY( int x, int y )
    {
        this.x = x;
        this.y = y;
    }

    public static void setBounds( Rect imagingRect )
    {
        bounds = imagingRect;
    }

    /**
     * Adds the deltas and truncates the float sum, so x = 10 with moveX = -2.7 gives 7, then
     * clamps and returns whether clamping happened.
     */
    public boolean move( float moveX, float moveY )
    {
        this.x += moveX;
        this.y += moveY;
        return applyBounds();
    }

    /**
     * Tests a prospective move without changing the point; a position exactly on an edge counts as
     * inside.
     */
    public boolean checkBounds( float moveX, float moveY )
    {
        return reachedBounds( x + moveX, y + moveY );
    }
    
    private boolean reachedBounds( float nextX, float nextY )
    {
        if( bounds == null || bounds.width() == 0 )
            return false;
        if( nextX < bounds.left )
            return true;
        else if( nextX > bounds.right )
            return true;
        else if( nextY < bounds.top )
            return true;
        else if( nextY > bounds.bottom )
            return true;
        return false;
    }

    /**
     * Clamps x, then y, into the bounds. Returns true if it clamped.
     */
    public boolean applyBounds() 
    {
        if( bounds == null || bounds.width() == 0 )
            return false;
        // Starts true and is cleared only when x needed no clamping; a y clamp returns true at
        // once.
        boolean clamped = true;
        if( x < bounds.left )
        {
            x = bounds.left;
        }
        else if( x > bounds.right )
        {
            x = bounds.right;
        }
        else
            clamped = false;
        if( y < bounds.top )
        {
            y = bounds.top;
            return true;
        }
        else if( y > bounds.bottom )
        {
            y = bounds.bottom;
            return true;
        }
        return clamped;
    }

    public Point toPoint() 
    {
        return new Point( x, y );
    }
}
