/*
 * Kinds of intent trigger; a button press is the only one.
 */
package com.briririx.keepcards.service

enum class IntentTriggerType {
  BUTTON,
}
