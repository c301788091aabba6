// Stand-in for florent37's ViewAnimator 1.1 (not that library's code): a builder over ObjectAnimator and
// AnimatorSet. A ViewAnimator is one step: its builders (animate, andAnimate) play together, and
// thenAnimate adds a step that starts when the previous one ends.
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Property
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

interface AnimationListener {
    fun interface Stop {
        fun onStop()
    }
}

class ViewAnimator {
    private val builders = ArrayList<AnimationBuilder>()
    private var previous: ViewAnimator? = null
    private var next: ViewAnimator? = null
    /**
     * The step lasts 300 ms by default here, while the library's default duration is 3000 ms.
     */
    private var duration = 300L
    internal var interpolator: Interpolator? = null
    internal var stop: AnimationListener.Stop? = null

    // A null view has nothing to animate.
    internal fun addBuilder(views: Array<out View?>) = AnimationBuilder(this, views.filterNotNull()).also { builders.add(it) }

    internal fun thenAnimate(views: Array<out View?>): AnimationBuilder {
        val step = ViewAnimator()
        step.previous = this
        next = step
        return step.addBuilder(views)
    }

    fun duration(duration: Long) = apply { this.duration = duration }

    /** Starts the chain from its first step. */
    fun start() {
        val first = previous
        if (first != null) first.start() else play()
    }

    private fun play() {
        val set = AnimatorSet()
        set.playTogether(builders.flatMap { it.animators })
        set.setDuration(duration)
        interpolator?.let { set.interpolator = it }
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                stop?.onStop()
                next?.play()
            }
        })
        set.start()
    }

    companion object {
        @JvmStatic
        fun animate(vararg views: View?) = ViewAnimator().addBuilder(views)
    }
}

class AnimationBuilder internal constructor(private val step: ViewAnimator, private val views: List<View>) {
    internal val animators = ArrayList<Animator>()
    private var dp = false

    private fun property(property: Property<View, Float>, values: FloatArray, inDp: Boolean = false) = apply {
        views.forEach { view ->
            val density = if (inDp) view.resources.displayMetrics.density else 1f
            animators.add(ObjectAnimator.ofFloat(view, property, *FloatArray(values.size) { values[it] * density }))
        }
    }

    fun alpha(vararg values: Float) = property(View.ALPHA, values)
    fun scale(vararg values: Float) = property(View.SCALE_X, values).property(View.SCALE_Y, values)
    fun rotation(vararg values: Float) = property(View.ROTATION, values)
    fun rotationY(vararg values: Float) = property(View.ROTATION_Y, values)
    fun translationX(vararg values: Float) = property(View.TRANSLATION_X, values, dp)
    fun translationY(vararg values: Float) = property(View.TRANSLATION_Y, values, dp)

    /** Following translation values are in dp. */
    fun dp() = apply { dp = true }

    fun duration(duration: Long) = apply { step.duration(duration) }
    fun interpolator(interpolator: Interpolator) = apply { step.interpolator = interpolator }
    fun decelerate() = step.also { it.interpolator = DecelerateInterpolator() }
    fun onStop(listener: AnimationListener.Stop) = apply { step.stop = listener }
    fun andAnimate(vararg views: View?) = step.addBuilder(views)
    fun thenAnimate(vararg views: View?) = step.thenAnimate(views)
    fun start() = step.start()
}
