/*
 * Receives my-location settings for a map: whether it is on, and its style.
 */
package com.evsator.nncx.map

interface TencentMapOptionsSink {
    fun isMyLocationEnable(enable:Boolean)

    fun setLocationStyle(style: LocationStyle)
}
