/*
 * Callbacks for the outcome of a package check: nothing to update, a package to download, or an
 * app upgrade.
 */
package com.valnerix.miniapp.manager

import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage

interface MiniAppObserver {
    fun noNeedUpdate()
    fun onDownloadPackage(appPackage: DBMiniAppPackage)
    fun onUpgrade(app: DBMiniApp)
}
