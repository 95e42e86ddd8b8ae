/*
 * Content provider that publishes itself to the flyingpigeon ServiceManager when created, then
 * returns the base class's onCreate result.
 */
package com.valnerix.miniapp.provider

import com.flyingpigeon.library.ServiceContentProvider
import com.flyingpigeon.library.ServiceManager

class MiniAppProvider : ServiceContentProvider() {
    override fun onCreate(): Boolean {
        ServiceManager.getInstance().publish(this)
        return super.onCreate()
    }
}
