/*
 * Event reporting whether a descriptor write ended with an error.
 */
package com.galvavel.leafble

data class BtDescriptorWriteEvent(val error : Boolean)
