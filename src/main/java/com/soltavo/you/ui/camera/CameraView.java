/*
 * The camera widget used by layouts. Its constructor adds a TextureView preview as a child, then
 * picks one CameraViewImpl by API level. Every public call is forwarded to that backend. The
 * backend's three events go through a bridge to every registered Callback, each tagged with this
 * view.
 */
package com.soltavo.you.ui.camera;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera view for layouts: a preview that fills it, and a camera2 backend whose events go to the
 * added Callbacks with this view.
 */
public class CameraView extends FrameLayout {
    private final CameraViewImpl mImpl;
    /**
     * Callbacks are never removed. They are notified in the order they were added, and one added
     * twice is notified twice.
     */
    private final List<Callback> mCallbacks = new ArrayList<>();

    /**
     * The methods are empty defaults, so a listener overrides only the events it needs.
     */
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreviewImpl preview = new TextureViewPreview(context, this);
        // Camera2 reports on the main looper, so these loops and the listeners run on the main
        // thread.
        CameraViewImpl.Callback bridge = new CameraViewImpl.Callback() {
            @Override
            public void onCameraOpened() {
                for (Callback callback : mCallbacks) {
                    callback.onCameraOpened(CameraView.this);
                }
            }

            @Override
            public void onCameraClosed() {
                for (Callback callback : mCallbacks) {
                    callback.onCameraClosed(CameraView.this);
                }
            }

            @Override
            public void onPictureTaken(byte[] data) {
                for (Callback callback : mCallbacks) {
                    // Every callback gets the same array, so a change made by one is seen by those
                    // after it.
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        };
        // Camera2Api23 adds the high-resolution JPEG sizes that API 23 lists.
        this.mImpl = Build.VERSION.SDK_INT >= 23 ? new Camera2Api23(bridge, preview, context) : new Camera2(bridge, preview, context);
    }

    public void addCallback(Callback callback) {
        this.mCallbacks.add(callback);
    }

    /**
     * Opens the camera; the preview runs once it is open. False when there is no camera.
     */
    public boolean start() {
        // Opening finishes later, so a true result does not mean onCameraOpened has fired.
        return this.mImpl.start();
    }

    public void stop() {
        this.mImpl.stop();
    }

    /**
     * The JPEG bytes arrive in Callback.onPictureTaken.
     */
    public void takePicture() {
        // The camera must be open and its session configured, since the backend uses both right
        // away.
        this.mImpl.takePicture();
    }

    /**
     * Constants FLASH_OFF (0), FLASH_ON (1) or FLASH_AUTO (3); kept across start and stop.
     */
    public void setFlash(int flash) {
        this.mImpl.setFlash(flash);
    }

    /**
     * Records video into file; see Camera2.startRecording for the arguments.
     */
    public void startRecording(int width, int height, File file, int orientation) {
        this.mImpl.startRecording(width, height, file, orientation);
    }

    public void stopRecording() {
        // The backend rebuilds the preview-only session afterwards when the camera is still open.
        this.mImpl.stopRecording();
    }
}
