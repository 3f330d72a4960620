package com.galvavel.leafble.utilities

/**
 * Queue bounded at its size: a push past the bound drops the oldest item.
 */
class TayQ<T>(private val bound: Int) {
    val items = ArrayList<T>()

    fun push(item: T) {
        // Adds before trimming. With bound 3, the fourth push drops the first item.
        items.add(item)
        if (items.size > bound) {
            items.removeAt(0)
        }
    }

    fun size(): Int = items.size
}
