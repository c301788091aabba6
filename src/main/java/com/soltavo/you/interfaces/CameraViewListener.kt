/*
 * Start and stop hooks for a camera, which CameraActivity pairs with onResume and onPause.
 */
package com.soltavo.you.interfaces

interface CameraViewListener {
    fun startCamera()
    fun stopCamera()
}
