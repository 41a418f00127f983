/*
 * Runs a camera preview on this view's surface and passes each preview frame to the native Beluga
 * layer. The Camera object and the surface count refCnt are static, so all instances share one
 * camera. surfaceCreated opens the camera or takes it over. surfaceChanged sets a 320x240 preview,
 * the focus mode and the orientation, then starts the preview. surfaceDestroyed releases the
 * camera only when the last surface goes. setCameraDisplayOrientation must run before frames
 * arrive: it sets rotateResult, which onPreviewFrame uses to rotate each frame before calling
 * Beluga.syncWrapTx.
 */
package com.renlavex.ucs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlavex.beluga.jni.Beluga;
import com.belrivia.yazai.activity.CallActivity;

import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static String TAG = "UCS CameraView";
    /**
     * Counts surfaces created minus surfaces destroyed across all instances; the shared camera is
     * released only when this drops to zero or below.
     */
    public static int refCnt = 0;
    /**
     * Shared by every instance; non-null means some surface already opened it, and surfaceCreated
     * then reuses it instead of opening another.
     */
    private static Camera camera = null;
    public static boolean isDebug = false;
    
    private boolean previewRunning = false;
    private AvcEncoder avcCodec = null;
    public int srcActivity = UCSApplication.SRC_ROOM_ACTIVITY;
    long videoTimestamp = 0;
    int mRotation = -1;
    Camera.CameraInfo cameraInfo;
    
    /**
     * Requested preview size; surfaceChanged overwrites both with the size the camera reports
     * after its parameters are set, and onPreviewFrame uses them for rotation and buffer sizing.
     */
    int width = 320;
    int height = 240;
    int framerate = 10;
    int bitrate = 100000;
    byte[] h264 = null;
    private byte[] cacheData = null;
    int lastSendTick = 0;
    int cnt = 0;
    int frameLen = 0;
    /**
     * Set to 1 in surfaceChanged from the current preview format and never set back to 0 in this
     * class; isYv12 is passed to Beluga.SetupViidaa.
     */
    public int isNv21 = 0;
    public int isYv12 = 0;
    
    public interface onPreviewCallback {
        void getPicture(Bitmap bm);
        
        void onPreviewCallback(byte[] data, int length, int inputbuffindex);
    }
    
    public int singleRc = 600;
    public int cacheSingleRc = 0;
    public int roomRc = 150;
    public int cacheRoomRc = 0;
    /**
     * Last value sent through Beluga.SetRC, so onPreviewFrame calls SetRC only when roomRc differs
     * from it.
     */
    public int cacheRealRoomRc = 0;
    public boolean fakeRoom = false;
    
    /**
     * Chooses the front or back camera both when the camera is opened and when the orientation is
     * computed.
     */
    private boolean mIsFront = true;
    public boolean resetAvEncoder = false;
    public boolean resetRc = false;

    private onPreviewCallback mOnPreviewCallback;
    private boolean mIsTakePicture;
    private SurfaceHolder holder;

    public CameraView(Context _context) {
        super(_context);
        holder = this.getHolder();
        holder.addCallback(this);
    }
    
    public CameraView(Context context, AttributeSet attribute) {
        super(context, attribute);
        holder = this.getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // the camera is released in surfaceDestroyed.
        Log.i(TAG, "surfaceCreated " + refCnt);
        // Counted before the camera is touched, so a later surfaceDestroyed still balances it even
        // if opening the camera throws.
        refCnt++;
        // Another surface already holds the camera, so its preview and callback are stopped before
        // this holder and callback take over; the preview restarts in surfaceChanged. mIsFront is
        // not read on this path, so the camera keeps its current facing.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            
            previewRunning = false;
        } else {
            if (mIsFront) {
                camera = Camera.open(getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
            } else {
                camera = Camera.open(getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_BACK));
            }
            previewRunning = false;
        }
        // An IOException here is only logged, leaving the camera open without this display and, if
        // setPreviewDisplay threw, without this callback.
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

    }
    

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        camera.setPreviewCallback(this);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> pSizes = camera.getParameters().getSupportedPictureSizes();
        List<Camera.Size> cSizes = camera.getParameters().getSupportedPreviewSizes();
        for (int i = 0; i < pSizes.size(); i++) {
            Camera.Size size = pSizes.get(i);
        }
        for (int i = 0; i < cSizes.size(); i++) {
            Camera.Size size = cSizes.get(i);
        }
        
        List<int[]> fpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
        int r_min = 0;
        int r_max = 0;
        for (int[] fps : fpsRanges) {
            Log.w(TAG, "fps: " + fps[0] + "-" + fps[1]);
            if (r_min == 0 ||  r_max == 0) {
                r_min = fps[0];
                r_max = fps[1];
            }
            
            if (fps[0] < r_min) {
                r_min = fps[0];
                r_max = fps[1];
            }
        }
        
        // Prefers auto focus, falls back to continuous video focus, and otherwise keeps the
        // camera's current mode.
        List<String> allFocus = camera.getParameters().getSupportedFocusModes();
        if (allFocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Log.d(TAG, "FOCUS_MODE_AUTO");
        } else if (allFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            Log.d(TAG, "FOCUS_MODE_CONTINUOUS_VIDEO");
        }

        // Always requests 320x240, whatever surface size w and h are passed in.
        width = 320;
        height = 240;
        bitrate = 80000;
        parameters.setPreviewSize(width, height);
        // The format is read from a fresh copy of the camera's parameters, so it is the format
        // already set on the camera, not one chosen here.
        int previewFormat = camera.getParameters().getPreviewFormat();
        if (previewFormat == ImageFormat.NV21) {
            Log.d(TAG, "preview is NV21");
            isNv21 = 1;
        } else if (previewFormat == ImageFormat.YV12) {
            Log.d(TAG, "preview is YV12");
            isYv12 = 1;
        }
        List<Integer> fs = camera.getParameters().getSupportedPreviewFormats();
        for (int i = 0; i < fs.size(); i++) {
            Integer pf = fs.get(i);
            if (pf == ImageFormat.NV21) {
                Log.d(TAG, "preview support NV21");
            } else if (pf == ImageFormat.YV12) {
                Log.d(TAG, "preview support YV12");
            }
        }
        
        // Applies focus and size, then reads the preview size back so width and height match what
        // the camera reports, e.g. 320x240 when the request was accepted.
        camera.setParameters(parameters);
        Camera.Size csize = camera.getParameters().getPreviewSize();
        Log.i(TAG, "real preview width: "+csize.width + " height: "+ csize.height);
        width = csize.width;
        height = csize.height;
        csize = camera.getParameters().getPictureSize();
        Log.i(TAG,"real pictruesize:width: "+csize.width+" height: "+ csize.height);
        int previewf = camera.getParameters().getPreviewFormat();
        if(previewf == ImageFormat.NV21){
            Log.i(TAG,"real previewFormat is NV21");
        } else if(previewf == ImageFormat.YV12){
            Log.i(TAG,"real previewFormat is YV12");
        }
        // Runs before startPreview so rotateResult is already set when the first frame arrives.
        setCameraDisplayOrientation(camera);
        
        camera.startPreview();
        previewRunning = true;
        
        }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            Log.i(TAG, "surfaceDestroyed -----");
            // Only the last surface to go releases the camera; setting it to null makes the next
            // surfaceCreated open a fresh one using the current mIsFront. A RuntimeException from
            // the camera is logged and swallowed.
            refCnt--;
            if (refCnt <= 0) {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    previewRunning = false;
                    camera.release(); 
                }
                camera = null;
            }
        } catch (RuntimeException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    int monitorTime = 0;
    int frameTime = 0;
    int beforeTick = 0;
    int afterTick = 0;
    int totalCnt = 0;
    int totalDelay = 0;
    boolean useViidaaEncoder = false;
    int monitorChange = 0;
    int frameCnt = 0;
    int rotateResult = 0;
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The target size equals the camera size; both are passed to Beluga.SetupViidaa.
        int tgtW = width;
        int tgtH = height;
        
        byte[] rotate = null;
        frameCnt++;
        int ii = frameCnt%100;
        // A frameLen of 0 marks this instance's first frame: it records the frame length and calls
        // Beluga.SetupViidaa once with width*height*3/2, the size of a 4:2:0 frame, e.g.
        // 320*240*3/2 = 115200 bytes.
        if (frameLen == 0) {
            frameLen = data.length;
            Log.d(TAG, "rotate result " + rotateResult);
            // Rotation is skipped for 0 and 360 degrees; otherwise the frame is copied, rotated,
            // into a new buffer of the same length.
            if (rotateResult != 0 && rotateResult != 360) {
                rotate = new byte[frameLen];
                CameraUtils.rotateNV21(data, rotate, width, height, rotateResult);
            }
            Beluga.SetupViidaa(width * height * 3 / 2, tgtW, tgtH, isYv12);
            Log.w(TAG, "cam w:h " + width + ":" + height + ",  frame len is " + data.length);
        } else {
            // A frame whose length differs from the recorded one is dropped and the new length is
            // recorded, so the next frame of that length goes through; SetupViidaa is not called
            // again.
            if (frameLen != data.length) {
                Log.w(TAG, "frame len change from " + frameLen + " to " + data.length);
                frameLen = data.length;
                return;
            }
            if (rotateResult != 0 && rotateResult != 360) {
                rotate = new byte[frameLen];
                CameraUtils.rotateNV21(data, rotate, width, height, rotateResult);
            }
        }

        // Frames are sent only from the room activity while CallActivity exists, its meeting kind
        // is not KIND_MK and its cbOK is 0; otherwise the frame is dropped.
        if (srcActivity == UCSApplication.SRC_ROOM_ACTIVITY && CallActivity.isInstanciated() && CallActivity.instance().meetingSType != UCSApplication.KIND_MK && (CallActivity.instance().cbOK == 0)) {
            if (cacheRealRoomRc != roomRc) {
                cacheRealRoomRc = roomRc;
                Beluga.SetRC(cacheRealRoomRc);
            }
            
            // Sends the rotated copy when one was made, else the camera's own buffer.
            if (rotateResult != 0 && rotateResult != 360) {
                Beluga.syncWrapTx(rotate, rotate.length, UCSApplication.IS_VIDEO);
            } else {
                Beluga.syncWrapTx(data, data.length, UCSApplication.IS_VIDEO);
            }
        }

    }
    
    /**
     * Only takes effect when the camera is next opened, which surfaceCreated does only after
     * surfaceDestroyed has released it.
     */
    public void setSwitchCam() {
        mIsFront = !mIsFront;
    }
    
    public void setFakeRoom(boolean fake) {
        fakeRoom = fake;
    }
    
    public void registsPreviewCallback(onPreviewCallback cb) {
        mOnPreviewCallback = cb;
    }
    
    public void setStartTakePicture(boolean istake) {
        frameCnt = 199;
        this.mIsTakePicture = istake;
    }
    
    /**
     * Works out rotateResult, the rotation applied to outgoing frames, and the preview display
     * orientation from the camera's mounting and the screen rotation. The display comes from
     * CallActivity.instance(), so that activity must exist when this runs.
     */
    public void setCameraDisplayOrientation(
            Camera camera) {
       
        Camera.Parameters parameters = camera.getParameters();
        int rotation = 0;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getFacingCameraId(mIsFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK), camInfo);
        Display display = CallActivity.instance().getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();
        
        int degrees = 0;
        // Maps the display rotation constant to degrees; a value that matches no case leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        
        Log.w(TAG, "orientation " + camInfo.orientation + ",  degrees " + degrees);        
        
        int result = 0;
        // Front, e.g. sensor 270 and screen 0: (270+0)%360 = 270, then (360-270)%360 = 90 becomes
        // rotateResult, while the display orientation is set to 90 in every case.
        if (mIsFront) {
            // compensate the mirror
            Log.w(TAG, "front camera");
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
            rotateResult = result;
            Log.w(TAG, "special treatment for front camera");
            result = 90;
        } else {
            // back-facing
            Log.w(TAG, "back camera");
            // Back, e.g. sensor 90 and screen 90: (90-90+360)%360 = 0, so frames are sent
            // unrotated and the display orientation is 0.
            result = (camInfo.orientation - degrees + 360) % 360;
            rotateResult = result;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Returns -1 when no camera faces that way.
     */
    private int getFacingCameraId(int facing) {
        // The lowest-numbered camera with the matching facing wins.
        int cameraId = -1;
        // Search for the camera facing that way
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

}
