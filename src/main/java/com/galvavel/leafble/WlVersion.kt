/*
 * Holds the library version as both a text string and a number.
 */
package com.galvavel.leafble

object WlVersion {

    val versionstring:String = "1.5"
    val versionNumber:Double = 1.5
}
