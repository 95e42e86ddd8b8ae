/*
 * Collects update-flow callbacks: the OnUpgradeListener overrides store one optional lambda per
 * event, and the matching no-argument methods, called by Upgrade, invoke it. Registering an event
 * again replaces the earlier lambda, and firing an unregistered event does nothing.
 */
package com.braronix.weimao.utils

import com.vector.update_app.UpdateAppBean

class UpgradeListener:OnUpgradeListener{

    private var newApp:((UpdateAppBean)->Unit)? = null
    private var noNewApp:(()->Unit)? = null
    private var denied:((String)->Unit)? = null
    private var nextCheckCallback:(()->Unit)? = null
    private var finishCallback:(()->Unit)? = null
    /**
     * Fired by Upgrade after the skipped check, no new version, a key-dismissed dialog, "later", a
     * download error and refused permissions.
     */
    private var afterCallback:(()->Unit)? = null

    override fun newVersion(callback: (UpdateAppBean) -> Unit) {
        newApp = callback

    }

    override fun noNewApp(callback: () -> Unit) {
        noNewApp = callback
    }

    override fun onPermissionDenied(callback: (String) -> Unit) {
        denied = callback
    }

    override fun nextCheck(callback: () -> Unit) {
        nextCheckCallback = callback
    }

    override fun finish(callback: () -> Unit) {
        finishCallback = callback
    }

    fun hasNewVersion(updateApp: UpdateAppBean){
        newApp?.invoke(updateApp)
    }

    fun noNewApp(){
        noNewApp?.invoke()
    }

    fun onPermissionDenied(permission:String){
        denied?.invoke(permission)
    }

    fun nextCheck(){
        nextCheckCallback?.invoke()
    }

    fun finish(){
        finishCallback?.invoke()
    }

    override fun onAfter(callback: () -> Unit) {
        afterCallback = callback
    }

    fun after(){
        afterCallback?.invoke()
    }
}
