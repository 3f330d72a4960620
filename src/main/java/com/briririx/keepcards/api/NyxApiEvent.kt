/*
 * Carries one outcome type, posted on EventBus by both issuance clients.
 */
package com.briririx.keepcards.api

data class NyxApiEvent (
    val type: NyxApiEventType
    )
