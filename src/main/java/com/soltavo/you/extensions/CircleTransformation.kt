/*
 * Picasso transformation that crops an image to its centred square and draws that square as an
 * anti-aliased circle on a new bitmap.
 */
package com.soltavo.you.extensions

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleTransformation : Transformation {

    companion object {
        private var KEY = "circleImageTransformation"
    }

    override fun transform(source: Bitmap): Bitmap {
        // For a 400x300 source, size is 300, x is 50 and y is 0, so the shader is shifted 50
        // pixels left to centre the crop.
        var size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val matrix = Matrix()
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        // Translate the bitmap to the center of our new shader.
        matrix.setTranslate((-x).toFloat(), (-y).toFloat())
        shader.setLocalMatrix(matrix)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader

        val newBitmap = Bitmap.createBitmap(size, size, source.config)
        val canvas = Canvas(newBitmap)

        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        canvas.drawOval(rect, paint)

        // A transformation that returns a new bitmap must recycle the source, which is unusable
        // afterwards.
        source.recycle()
        return newBitmap
    }

    /**
     * Picasso builds its cache key from this, so it must stay constant for identical output.
     */
    override fun key(): String {
        return KEY
    }
}
