/*
 * Declares a one-method callback whose ok() takes no arguments and returns nothing.
 */
package com.oblevan.chips.tpsiprd.listener

interface NinjaButtonListener {
    fun ok()
}
