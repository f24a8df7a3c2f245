// Stand-in for Google's CameraView (com.google.android.cameraview), a view driving the camera.
// The camera device can't be had here, so this plain stand-in opens and closes without hardware
// and takes each picture as a solid 640x480 JPEG.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 3;

    private final List<Callback> callbacks = new ArrayList<>();
    private boolean opened;
    private int facing = FACING_BACK;
    private int flash = FLASH_AUTO;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        opened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    public void takePicture() {
        if (!opened) {
            throw new IllegalStateException("Camera is not ready. Call start() before takePicture().");
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The back camera gives a plain gray frame and the front camera a dark gray one, so a
        // caller can tell from the picture which facing was set.
        bitmap.eraseColor(facing == FACING_FRONT ? Color.DKGRAY : Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onPictureTaken(this, jpeg);
        }
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        // This stub stores the flash mode but never reads it, so it does not change the picture,
        // unlike the library, which applies the mode to the camera.
        this.flash = flash;
    }

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
