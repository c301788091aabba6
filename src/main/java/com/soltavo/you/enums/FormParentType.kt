/*
 * Lists five FormParentType constants with no data or behavior.
 */
package com.soltavo.you.enums

enum class FormParentType {
    WELCOME_ASSET,
    WELCOME_LOOKER,
    FAQ,
    HELP,
    ASSET_CONFIRMATION
}
