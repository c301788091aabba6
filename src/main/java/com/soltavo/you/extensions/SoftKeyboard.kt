/*
 * Watches the given layout for the soft keyboard. The object registers itself for global-layout
 * events when it is built. On every layout pass it compares the visible window frame with the root
 * view's height, and it calls the callback only when the shown or hidden state flips. Layout
 * passes before setSoftKeyboardCallback still update isShown but tell no one.
 * unRegisterSoftKeyboardCallback removes the listener and drops the callback.
 */
package com.soltavo.you.extensions

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 * Watches layout's global layouts and reports when the soft keyboard appears or goes: the
 * keyboard counts as shown while it hides more than a quarter of the root view.
 */
class SoftKeyboard(private val layout: ViewGroup, im: InputMethodManager) :
    ViewTreeObserver.OnGlobalLayoutListener {

    interface SoftKeyboardChanged {
        fun onSoftKeyboardHide()
        fun onSoftKeyboardShow()
    }

    private var callback: SoftKeyboardChanged? = null
    /**
     * Starts false, so a keyboard that is already open at the first layout pass is reported as
     * shown.
     */
    private var isShown = false

    init {
        layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setSoftKeyboardCallback(cb: SoftKeyboardChanged) {
        callback = cb
    }

    fun unRegisterSoftKeyboardCallback() {
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback = null
    }

    override fun onGlobalLayout() {
        val visible = Rect()
        layout.getWindowVisibleDisplayFrame(visible)
        val rootHeight = layout.rootView.height
        // For a 2000 px root the limit is 500 px, so the keyboard counts as shown once under 1500
        // px stay visible. For example, 1100 px visible hides 900 px, which is more than 500.
        val shown = rootHeight - visible.height() > rootHeight / 4
        // Only changes are reported.
        if (shown != isShown) {
            isShown = shown
            if (shown) callback?.onSoftKeyboardShow() else callback?.onSoftKeyboardHide()
        }
    }
}
