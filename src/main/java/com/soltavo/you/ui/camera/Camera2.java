/*
 * Drives one camera through camera2. start() picks the camera and the picture and stream sizes,
 * builds the JPEG reader and the preview surface, then opens the device. onOpened starts a capture
 * session, and onConfigured sends the repeating preview request and, when a recorder is waiting,
 * starts it. Starting or stopping a recording rebuilds the session so the recorder's surface is
 * added or dropped. A still is a one-shot request on the same session; its JPEG arrives in the
 * reader listener and goes to the callback as bytes. Flash and focus live in fields that every
 * request reads through applyModes.
 */
package com.soltavo.you.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Camera backend over android.hardware.camera2. One session holds the preview surface, a JPEG
 * ImageReader for stills and, while recording, a MediaRecorder surface. Every camera, session and
 * image callback runs on the main looper.
 */
class Camera2 extends CameraViewImpl {
    private final CameraManager mCameraManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt on every start(). Before the first start it is empty, so getSupportedAspectRatios
     * gives an empty set.
     */
    private SizeMap mPictureSizes = new SizeMap();
    /**
     * Chosen in start() and used both as the preview texture's buffer size and as the recorder's
     * video size, so recorded video matches the preview.
     */
    private Size mStreamSize;
    /**
     * Wraps the preview texture. It is made in start() and reused by every session until the next
     * start().
     */
    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    /**
     * Non-null only from startRecording to stopRecording. Its presence makes startSession pick the
     * record template and add its surface, and makes onConfigured start it.
     */
    private MediaRecorder mRecorder;
    /**
     * Set in onOpened and cleared on close, disconnect or error; isCameraOpened reads only this
     * field.
     */
    private CameraDevice mCamera;
    /**
     * Null while a session is being built, so setFlash only stores the mode instead of touching a
     * session that is being replaced.
     */
    private CameraCaptureSession mSession;
    /**
     * The builder is kept so that updatePreview can apply changed modes and send the request again
     * without building a new session.
     */
    private CaptureRequest.Builder mPreviewRequest;
    /**
     * Only a preference: start() falls back to another ratio when the camera has no JPEG size of
     * this one.
     */
    private AspectRatio mAspectRatio = Constants.DEFAULT_ASPECT_RATIO;
    private boolean mAutoFocus = true;
    private int mFacing = Constants.FACING_BACK;
    private int mFlash = Constants.FLASH_OFF;

    private final CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The field must be set before startSession, which builds its request from mCamera.
            mCamera = camera;
            // Reported before any session exists, so the preview is not yet running when listeners
            // hear of it.
            mCallback.onCameraOpened();
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Unlike stop(), this path and onError do not report onCameraClosed to the callback.
            camera.close();
            mCamera = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCamera = null;
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The camera may have been closed while the session was being made.
            if (mCamera == null) {
                return;
            }
            mSession = session;
            updatePreview();
            // The recorder was prepared in startRecording, but it starts only after the session
            // carrying its surface is configured and repeating, so frames reach it from the start.
            if (mRecorder != null) {
                mRecorder.start();
            }
        }

        // A failed configuration leaves mSession null: no preview runs, and setFlash only stores
        // the mode.
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    };

    private final ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            byte[] data;
            // Try-with-resources closes the image once its bytes are copied, freeing one of the
            // reader's two slots. The callback gets a copy that outlives the image.
            try (Image image = reader.acquireNextImage()) {
                // A JPEG image has one plane holding the whole file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                data = new byte[buffer.remaining()];
                buffer.get(data);
            }
            mCallback.onPictureTaken(data);
        }
    };

    Camera2(CameraViewImpl.Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview);
        this.mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Every JPEG output size of the camera.
     */
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        // SizeMap.add ignores a size already present, so repeated entries collapse into one.
        for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            sizes.add(new Size(size.getWidth(), size.getHeight()));
        }
    }

    @Override
    boolean start() {
        try {
            String id = chooseCamera();
            // Null only when the device lists no camera at all.
            if (id == null) {
                return false;
            }
            StreamConfigurationMap map = this.mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The largest picture of the chosen ratio, or of any ratio when the camera lacks it.
            this.mPictureSizes = new SizeMap();
            collectPictureSizes(this.mPictureSizes, map);
            SortedSet<Size> pictures = this.mPictureSizes.sizes(this.mAspectRatio);
            if (pictures == null) {
                // HashMap key order is unspecified, so this fallback takes some ratio the camera
                // offers, not a particular one.
                pictures = this.mPictureSizes.sizes(this.mPictureSizes.ratios().iterator().next());
            }
            // Each group sorts by area, so last() is the largest picture of that ratio.
            Size picture = pictures.last();
            // Preview and video share one size: the largest of the picture's ratio up to 1920
            // wide, else the picture size when the camera lists none.
            SizeMap streams = new SizeMap();
            android.util.Size[] outputs = map.getOutputSizes(SurfaceTexture.class);
            if (outputs != null) {
                for (android.util.Size size : outputs) {
                    // Example: for a 4032x3024 picture (4:3) with stream sizes 1920x1440 and
                    // 1440x1080, both pass the width limit and reduce to 4:3, and 1920x1440 is
                    // chosen. If no stream size shares the ratio, fitting is null and the picture
                    // size is used.
                    if (size.getWidth() <= 1920) {
                        streams.add(new Size(size.getWidth(), size.getHeight()));
                    }
                }
            }
            SortedSet<Size> fitting = streams.sizes(AspectRatio.of(picture.getWidth(), picture.getHeight()));
            this.mStreamSize = fitting != null ? fitting.last() : picture;

            // At most two stills can be held unclosed at once.
            this.mImageReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 2);
            this.mImageReader.setOnImageAvailableListener(this.mImageListener, this.mHandler);
            // TextureViewPreview makes a detached texture when its view has not drawn yet, so this
            // works before layout.
            SurfaceTexture texture = this.mPreview.getSurfaceTexture();
            // Camera2 takes its output size from the surface's buffer size, so this fixes the
            // preview resolution.
            texture.setDefaultBufferSize(this.mStreamSize.getWidth(), this.mStreamSize.getHeight());
            this.mPreviewSurface = new Surface(texture);
            // True here means only that opening was requested. The camera opens later in onOpened;
            // an error leaves it closed without notice to the listener.
            this.mCameraManager.openCamera(id, this.mCameraCallback, this.mHandler);
            return true;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * The first camera facing mFacing, else the first camera; null when there is none.
     */
    private String chooseCamera() throws CameraAccessException {
        String[] ids = this.mCameraManager.getCameraIdList();
        int lensFacing = this.mFacing == Constants.FACING_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : ids) {
            Integer facing = this.mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // Cameras that do not report a facing never match and can only be chosen by the
            // fallback below.
            if (facing != null && facing == lensFacing) {
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * A new session replaces the previous one. Its repeating request shows the preview and, while
     * recording, feeds the recorder.
     */
    private void startSession() {
        try {
            // The list is copied into an ArrayList because Arrays.asList is fixed-size, and the
            // recorder surface may be appended.
            List<Surface> surfaces = new ArrayList<>(Arrays.asList(this.mPreviewSurface, this.mImageReader.getSurface()));
            this.mPreviewRequest = this.mCamera.createCaptureRequest(this.mRecorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
            this.mPreviewRequest.addTarget(this.mPreviewSurface);
            if (this.mRecorder != null) {
                surfaces.add(this.mRecorder.getSurface());
                this.mPreviewRequest.addTarget(this.mRecorder.getSurface());
            }
            // Creating a new session closes the previous one in camera2, so the old reference is
            // dropped until onConfigured sets the new one.
            this.mSession = null;
            this.mCamera.createCaptureSession(surfaces, this.mSessionCallback, this.mHandler);
        } catch (CameraAccessException e) {
            // The checked exception is turned into an unchecked one, so it reaches whoever called
            // start (onOpened or startRecording).
            throw new IllegalStateException(e);
        }
    }

    private void updatePreview() {
        // The stored builder keeps earlier settings, so focus turned off stays off until
        // startSession builds a fresh builder. This is why focus only changes at the next session.
        applyModes(this.mPreviewRequest);
        try {
            // Replaces any earlier repeating request on the session. No capture callback is given,
            // as results are not needed.
            this.mSession.setRepeatingRequest(this.mPreviewRequest.build(), null, this.mHandler);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Flash through the auto-exposure mode; focus stays the template's unless turned off.
     */
    private void applyModes(CaptureRequest.Builder request) {
        // Any flash value other than on or auto, including FLASH_OFF, keeps plain auto-exposure
        // with no flash.
        int aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        if (this.mFlash == Constants.FLASH_ON) {
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        } else if (this.mFlash == Constants.FLASH_AUTO) {
            aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
        }
        request.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        if (!this.mAutoFocus) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        }
    }

    @Override
    void takePicture() {
        try {
            CaptureRequest.Builder request = this.mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The reader is the only target, so the still does not draw to the preview; the
            // repeating preview carries on around it.
            request.addTarget(this.mImageReader.getSurface());
            applyModes(request);
            // The call returns at once; the bytes arrive later on the main looper through
            // mImageListener.
            this.mSession.capture(request.build(), null, this.mHandler);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The caller passes (0, the maximum length in seconds, file, a Configuration orientation):
     * height is taken as that length. Video only, as no audio permission is asked for.
     */
    @Override
    void startRecording(int width, int height, File file, int orientation) {
        // The setters follow MediaRecorder's required order: source, then format, then output and
        // encoder settings, with prepare last.
        this.mRecorder = new MediaRecorder();
        this.mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mRecorder.setOutputFile(file.getAbsolutePath());
        // The video is encoded at 10 Mbit/s and 30 frames per second.
        this.mRecorder.setVideoEncodingBitRate(10000000);
        this.mRecorder.setVideoFrameRate(30);
        this.mRecorder.setVideoSize(this.mStreamSize.getWidth(), this.mStreamSize.getHeight());
        this.mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Back sensors lie landscape, so a portrait device turns the video a quarter.
        this.mRecorder.setOrientationHint(orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        // width is not read. For a height of 15 the limit is 15000 ms, after which the recorder
        // stops by itself.
        this.mRecorder.setMaxDuration(height * 1000);
        try {
            // The recorder's surface is only valid after prepare, and startSession below reads it.
            this.mRecorder.prepare();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The rebuilt session includes the recorder surface; onConfigured then starts the
        // recorder.
        startSession();
    }

    @Override
    void stopRecording() {
        // A second call, or a call without a recording, does nothing.
        if (this.mRecorder == null) {
            return;
        }
        try {
            this.mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when the maximum length already ended the recording or no frame came.
        }
        this.mRecorder.release();
        // Clearing the field makes the next session use the preview template without the recorder
        // surface.
        this.mRecorder = null;
        // When the camera closed during recording, no session is rebuilt; the next start() opens
        // the camera and builds one.
        if (this.mCamera != null) {
            startSession();
        }
    }

    @Override
    void stop() {
        // Closing the camera also closes its session.
        this.mSession = null;
        if (this.mCamera != null) {
            this.mCamera.close();
            this.mCamera = null;
            // onCameraClosed is reported only when a camera was actually open, so a second stop()
            // reports nothing.
            this.mCallback.onCameraClosed();
        }
        if (this.mImageReader != null) {
            // The reader is closed here and a new one is built by the next start().
            this.mImageReader.close();
            this.mImageReader = null;
        }
    }

    @Override
    boolean isCameraOpened() {
        return this.mCamera != null;
    }

    @Override
    int getFlash() {
        return this.mFlash;
    }

    /**
     * Applied to the running preview at once and to every later session and still.
     */
    @Override
    void setFlash(int flash) {
        this.mFlash = flash;
        // Without a session, the stored value is picked up by onConfigured's call to
        // updatePreview.
        if (this.mSession != null) {
            updatePreview();
        }
    }

    @Override
    boolean getAutoFocus() {
        return this.mAutoFocus;
    }

    // Focus takes effect at the next session, facing and aspect ratio at the next start().

    @Override
    void setAutoFocus(boolean autoFocus) {
        this.mAutoFocus = autoFocus;
    }

    @Override
    int getFacing() {
        return this.mFacing;
    }

    @Override
    void setFacing(int facing) {
        this.mFacing = facing;
    }

    @Override
    AspectRatio getAspectRatio() {
        return this.mAspectRatio;
    }

    @Override
    boolean setAspectRatio(AspectRatio aspectRatio) {
        this.mAspectRatio = aspectRatio;
        // This always succeeds, even for a ratio the camera lacks; start() then falls back to
        // another ratio.
        return true;
    }

    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // This is the live key set of the last start()'s map, not a copy.
        return this.mPictureSizes.ratios();
    }

    /**
     * Nothing to do: stills are saved as the sensor gives them and the app turns them itself.
     */
    @Override
    void setDisplayOrientation(int displayOrientation) {
    }
}
