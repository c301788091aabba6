package com.soltavo.you.services

// No-op callback
internal object AppServiceHandleDeletePhoto1 : Function0<Unit> {
    /**
     * Does nothing, filling a required callback with no effect.
     */
    override fun invoke() { }
}
