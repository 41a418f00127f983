/*
 * Draws frames held as RGB_565 pixels in a direct ByteBuffer onto this surface. The field u picks
 * the size: the local loopback and monitor user ids use w1 by h1, any other id w by h.
 * surfaceCreated and surfaceChanged allocate a bitmap and buffer of that size, and surfaceChanged
 * also passes the size and u to Beluga.SetRenderSize and Beluga.updateView. onDraw copies the
 * buffer into the bitmap and draws it unscaled at the origin.
 */
package com.renlavex.ucs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlavex.beluga.jni.Beluga;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("DrawAllocation")
public class DecodeSurface extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = "UCS DecodeSurface";
    private Bitmap mBitmap = null;
    public ByteBuffer mByteBuffer = null;
    public Boolean hasInited = false;
    /**
     * Size for ids other than the local loopback and monitor ones; surfaceChanged replaces it with
     * the surface size.
     */
    public int w = 192; 
    public int h = 144; 
    /**
     * User id this view shows; within this class only setSizeParameters sets it, and only for the
     * local ids.
     */
    public int u = 0;
    public int w1 = 320;
    public int h1 = 240;
    int mCount = 0;
    int FRAME_RATE = 10;

    public DecodeSurface(Context context) {
        super(context);
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
    }

    public DecodeSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surface changed.");
        Log.i(TAG, "u " + u + ",  width " + width + ", height " + height);
        if (u == UCSApplication.LOCAL_LOOPBACK_USER_ID || u == UCSApplication.LOCAL_MONITOR_USER_ID) {
            // Reallocates only when the size changes, at 2 bytes per pixel, e.g. 320x240 gives
            // 153600 bytes; the render size is sent to Beluga either way.
            if (w1 != width || h1 != height) {
                w1 = width;
                h1 = height;
                mBitmap = Bitmap.createBitmap(w1, h1, Bitmap.Config.RGB_565);
                mByteBuffer = ByteBuffer.allocateDirect(w1 * h1 * 2);
            }
            
            Beluga.SetRenderSize(w1, h1, u);
            Beluga.updateView(u);
        } else {
            if (w != width || h != height) {
                w = width;
                h = height;
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                mByteBuffer = ByteBuffer.allocateDirect(w * h * 2);
            }
            
            Beluga.SetRenderSize(w, h, u);
            Beluga.updateView(u);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surface created.");
        if (u == UCSApplication.LOCAL_LOOPBACK_USER_ID || u == UCSApplication.LOCAL_MONITOR_USER_ID) {
            mBitmap = Bitmap.createBitmap(w1, h1, Bitmap.Config.RGB_565);
            mByteBuffer = ByteBuffer.allocateDirect(w1 * h1 * 2);
        } else {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            mByteBuffer = ByteBuffer.allocateDirect(w * h * 2);
        }
        this.setWillNotDraw(false);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        ((Buffer) mByteBuffer).clear();
        System.gc();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        ((Buffer) mByteBuffer).rewind();
        mBitmap.copyPixelsFromBuffer(mByteBuffer);
        Rect src;
        Rect dest;
        if (u == UCSApplication.LOCAL_LOOPBACK_USER_ID || u == UCSApplication.LOCAL_MONITOR_USER_ID) {
            src = new Rect(0, 0, w1, h1);
            dest = new Rect(0, 0, w1, h1);
            canvas.drawBitmap(mBitmap, src, dest, null);
        } else {
            src = new Rect(0, 0, w, h);
            dest = new Rect(0, 0, w, h);
            canvas.drawBitmap(mBitmap, src, dest, null);
        }
    }

    public void update() {
        // invalidate is for the UI thread and postInvalidate works from any thread, so calling
        // both covers a caller on either.
        invalidate();
        postInvalidate();
    }

    /**
     * Other ids are ignored, so u, w and h keep their values.
     */
    public void setSizeParameters(int mw, int mh, int id) {
        if (id == UCSApplication.LOCAL_LOOPBACK_USER_ID || id == UCSApplication.LOCAL_MONITOR_USER_ID) {
            w1 = mw;
            h1 = mh;
            u = id;
            Log.i(TAG, "got width " + w1 + ", height " + h1);
        }
    }

}
