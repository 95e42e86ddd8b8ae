/*
 * Content provider that adds nothing to ServiceContentProvider and returns the base onCreate
 * result.
 */
package com.valnerix.miniapp.provider

import com.flyingpigeon.library.ServiceContentProvider

class ServiceApiImpl : ServiceContentProvider(){
    override fun onCreate(): Boolean {
        return super.onCreate()
    }
}
