/*
 * Two FormType constants, ASSET_INFO and REQUEST_LOOKER, without behavior.
 */
package com.soltavo.you.enums

enum class FormType {
    ASSET_INFO,
    REQUEST_LOOKER
}
