/*
 * CameraActivity removes the milestone on dismiss and finishes with a result on proceed.
 */
package com.soltavo.you.interfaces

interface AccomplishmentFragmentParentListener {
    fun dismiss()
    fun proceed()
}
