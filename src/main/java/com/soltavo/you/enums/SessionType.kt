/*
 * Two SessionType constants, PROPERTY and AUTO, carrying no data.
 */
package com.soltavo.you.enums

enum class SessionType {
    PROPERTY,
    AUTO
}
