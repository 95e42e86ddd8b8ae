/*
 * Declares upgrade-check hooks where each method registers a callback lambda for one stage: new
 * version found with its UpdateAppBean, no new version, storage permission denied, after the
 * check, resource release, and next check.
 */
package com.braronix.weimao.utils

import com.vector.update_app.UpdateAppBean

interface OnUpgradeListener {
    /**
     * 检测服务端是否有最新版本发布回调
     */
    fun newVersion(callback: (updateApp: UpdateAppBean) -> Unit)
    /**
     * 检测到没有最新版本时回调
     */
    fun noNewApp(callback: () -> Unit)
    /**
     * 当用户拒绝获取存储卡权限时回调
     *
     * @param permission 权限名称
     */
    fun onPermissionDenied(callback: (permission: String) -> Unit)
    /**
     *无论是否获取成功都会回调
     */
    fun onAfter(callback: () -> Unit)
    /**
     * 操作完成释放资源时回调
     */
    fun finish(callback: () -> Unit)
    fun nextCheck(callback: () -> Unit)
}
