/*
 * Abstract base for camera back ends. It holds the Callback through which a back end reports
 * opening, closing and captured picture bytes, and the PreviewImpl whose view is shown on screen.
 * Subclasses implement the open, stop, capture, recording and setting methods declared here.
 */
package com.soltavo.you.ui.camera;

import android.view.View;

import java.io.File;
import java.util.Set;

abstract class CameraViewImpl {
    protected final Callback mCallback;
    protected final PreviewImpl mPreview;

    interface Callback {
        void onCameraClosed();

        void onCameraOpened();

        void onPictureTaken(byte[] data);
    }

    abstract AspectRatio getAspectRatio();

    abstract boolean getAutoFocus();

    abstract int getFacing();

    abstract int getFlash();

    abstract Set<AspectRatio> getSupportedAspectRatios();

    abstract boolean isCameraOpened();

    abstract boolean setAspectRatio(AspectRatio aspectRatio);

    abstract void setAutoFocus(boolean autoFocus);

    abstract void setDisplayOrientation(int displayOrientation);

    abstract void setFacing(int facing);

    abstract void setFlash(int flash);

    abstract boolean start();

    abstract void startRecording(int width, int height, File file, int orientation);

    abstract void stop();

    abstract void stopRecording();

    abstract void takePicture();

    /**
     * Both fields are final and assigned only here, so each subclass must hand its callback and
     * preview to this constructor.
     */
    CameraViewImpl(Callback callback, PreviewImpl preview) {
        this.mCallback = callback;
        this.mPreview = preview;
    }

    /**
     * The visible view comes from the preview, not from the camera back end.
     */
    View getView() {
        return this.mPreview.getView();
    }
}
