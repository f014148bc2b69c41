/*
 * Holds a location result together with its error code and flattens it into a string map for a
 * channel.
 */
package com.evsator.nncx.result

import com.tencent.map.geolocation.TencentLocation

import androidx.annotation.Keep

@Keep
data class ChannelResult(
        var errorCode: Int?,
        var msg: String? = "",
        var locationInfo: TencentLocation? = null,
        var type: Int? = 1
) {

    fun toLocationMap(): HashMap<String, String> {
        val map = hashMapOf<String, String>()
        // Gives "true" only for a non-null code of 0, so a null code reads as a failure.
        map["success"] = (errorCode != null && errorCode == 0).toString()
        // A null type becomes the text "null".
        map["channelType"] = type.toString()
        map["msg"] = msg ?: ""
        // With no location every key is still present: the coordinates read "0" and the address
        // fields are empty.
        map["lat"] = locationInfo?.latitude?.toString() ?: "0"
        map["lon"] = locationInfo?.longitude?.toString() ?: "0"
        map["nation"] = locationInfo?.nation ?: ""
        map["province"] = locationInfo?.province ?: ""
        map["city"] = locationInfo?.city ?: ""
        map["district"] = locationInfo?.district ?: ""
        map["address"] = locationInfo?.address ?: ""
        return map
    }
}
