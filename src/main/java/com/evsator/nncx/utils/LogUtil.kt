/*
 * Forwards tagged info and error messages to Flutter's Log through two companion functions.
 */
package com.evsator.nncx.utils

import io.flutter.Log

class LogUtil {

    companion object {
        fun i(tag: String, content: String) {
            Log.i(tag, content)
        }

        fun e(tag: String, content: String) {
            Log.e(tag, content)
        }
    }


}
