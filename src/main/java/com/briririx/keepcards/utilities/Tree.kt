package com.briririx.keepcards.utilities

import android.util.Log

/**
 * The app's logger, tagged by its owner's class.
 */
class Tree(owner: Any) {
    /**
     * The tag is the simple class name. "com.x.Foo" gives "Foo", and an inner class keeps
     * "Outer$Inner".
     */
    private val tag = owner.javaClass.name.substringAfterLast('.')

    fun i(msg: String) {
        Log.i(tag, msg)
    }

    fun e(msg: String) {
        Log.e(tag, msg)
    }
}
