/*
 * Declares a source of an optional AndroidX Lifecycle.
 */
package com.evsator.nncx.map

import androidx.lifecycle.Lifecycle

interface LifecycleProvider {
    fun getLifecycle(): Lifecycle?
}
