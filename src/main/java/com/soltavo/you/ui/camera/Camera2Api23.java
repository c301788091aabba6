/*
 * Camera2 variant that offers the JPEG high-resolution output sizes from the stream configuration
 * map as picture sizes, converting each into the app's own Size type, and defers to the base
 * collection otherwise.
 */
package com.soltavo.you.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;

class Camera2Api23 extends Camera2 {
    Camera2Api23(CameraViewImpl.Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview, context);
    }

    @Override
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        // High-resolution sizes may be absent, so the base class fills the map when nothing was
        // added.
        if (map.getHighResolutionOutputSizes(ImageFormat.JPEG) != null) {
            // The map is queried a second time here; each platform Size is copied as width and
            // height.
            for (android.util.Size size : map.getHighResolutionOutputSizes(ImageFormat.JPEG)) {
                sizes.add(new com.soltavo.you.ui.camera.Size(size.getWidth(), size.getHeight()));
            }
        }
        if (sizes.isEmpty()) {
            super.collectPictureSizes(sizes, map);
        }
    }
}
