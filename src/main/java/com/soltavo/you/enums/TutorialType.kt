/*
 * Three TutorialType constants with no fields or methods.
 */
package com.soltavo.you.enums

enum class TutorialType {
    PROPERTY_STANDARD,
    PROPERTY_INTERIOR,
    REVIEW_PHOTOS
}
