/*
 * Event BleService receives to open its long range connect window.
 */
package com.briririx.keepcards.service

data class IntentTriggerEvent(val triggerType: IntentTriggerType)
