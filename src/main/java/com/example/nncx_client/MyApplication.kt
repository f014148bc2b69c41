package com.example.nncx_client

import android.content.Context
import q.b_2

class MyApplication : b_2() {

    /**
     * Only forwards base to the superclass, adding nothing.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

}
