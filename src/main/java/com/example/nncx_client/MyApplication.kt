/*
 * Application subclass whose attachBaseContext does nothing beyond calling the superclass.
 */
package com.example.nncx_client

import android.content.Context
import android.app.Application

class MyApplication : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

}
