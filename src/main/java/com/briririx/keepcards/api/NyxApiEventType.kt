/*
 * Kinds of outcome reported by the issuance calls through NyxApiEvent.
 */
package com.briririx.keepcards.api

enum class NyxApiEventType {
    NONE,
    REGISTER,
    REFRESH,
    ERROR
}
