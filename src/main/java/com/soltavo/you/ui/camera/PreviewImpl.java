/*
 * The preview seam: Camera2 takes the texture to draw into from getSurfaceTexture in start(), and
 * TextureViewPreview is the one CameraView builds.
 */
package com.soltavo.you.ui.camera;

import android.graphics.SurfaceTexture;
import android.view.View;

/**
 * The on-screen view of the camera preview and the texture the camera draws into.
 */
abstract class PreviewImpl {
    abstract View getView();

    abstract SurfaceTexture getSurfaceTexture();
}
