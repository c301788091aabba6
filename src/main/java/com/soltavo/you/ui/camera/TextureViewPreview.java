/*
 * Creates a TextureView, adds it to the given parent so that it fills it, and hands Camera2 the
 * view's SurfaceTexture, making one when the view has none yet.
 */
package com.soltavo.you.ui.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preview in a TextureView that fills its parent.
 */
class TextureViewPreview extends PreviewImpl {
    private final TextureView mTextureView;

    TextureViewPreview(Context context, ViewGroup parent) {
        this.mTextureView = new TextureView(context);
        // Constructing this preview changes the parent's children, which is how CameraView gets
        // its preview on screen.
        parent.addView(this.mTextureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    View getView() {
        return this.mTextureView;
    }

    @Override
    SurfaceTexture getSurfaceTexture() {
        // The view has no texture until it is first drawn with hardware rendering, so the camera
        // may start earlier: a detached texture is made here and the view shows it once it draws.
        if (!this.mTextureView.isAvailable()) {
            // The false argument turns off single-buffer mode, so the camera can queue frames.
            this.mTextureView.setSurfaceTexture(new SurfaceTexture(false));
        }
        // Later calls return this same texture, so the buffer size and Surface that Camera2 sets
        // apply to what the view displays.
        return this.mTextureView.getSurfaceTexture();
    }
}
