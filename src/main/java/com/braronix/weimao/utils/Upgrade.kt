/*
 * Checks for a newer app version at most once per interval and guides the user through installing
 * it. update fills an UpgradeListener from the caller's block, then either skips the check or runs
 * AppUpgrade.diy. A found version opens a dialog whose buttons and keys drive downloading,
 * postponing or ending the flow. The last check time lives in Configure.checkUpdateTime, shared
 * across calls, and outcomes reach the caller through the listener, usually ending with after.
 */
package com.braronix.weimao.utils

import android.app.Activity
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.HProgressDialogUtils
import com.vector.update_app.DownloadCallback
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.sdsmdg.tastytoast.TastyToast
import com.hjq.permissions.XXPermissions
import kotlin.math.roundToInt

/**
 * 描述：用于检查新本版的工具类
 */

class Upgrade(
    private val context: Activity,
    private val checkTimeInterval: Long = 60 * 1000
) {

    /**
     * Throttles checks: with the default 60,000 ms interval, a check 30,000 ms ago gives 30,000 >
     * 60,000 false, so no request is made, yet the caller still hears noNewApp then after.
     */
    fun update(listener: OnUpgradeListener.() -> Unit) {
        val mListener = UpgradeListener()
        listener(mListener)
        val checkTime = Configure.checkUpdateTime
        if (System.currentTimeMillis() - checkTime > checkTimeInterval) {
            checkUpdate(mListener)
        } else {
            mListener.noNewApp()
            mListener.after()
        }

    }

    /**
     * 检查更新
     * @param mListener 更新回调
     */
    private fun checkUpdate(mListener: UpgradeListener) {
        // Both result branches stamp the check time, so the interval restarts whether or not a
        // newer version exists.
        AppUpgrade.diy(context) {
            defaultUpdateDialog { false }
            noNewApp {
                updateCheckTime()
                mListener.noNewApp()
                mListener.after()
            }
            hasNewApp { updateApp, updateAppManager ->
                updateCheckTime()
                mListener.hasNewVersion(updateApp)
                // after is not called here; it comes later from the dialog's buttons, keys or
                // download callbacks.
                showUpgradeDialog(updateApp, updateAppManager, mListener)
            }
        }
    }

    /**
     * 更新上次检测的时间
     */
    private fun updateCheckTime() {
        Configure.checkUpdateTime = System.currentTimeMillis()
    }

    private fun showUpgradeDialog(
        appBean: UpdateAppBean,
        updateAppManager: UpdateAppManager,
        mListener: UpgradeListener
    ) {
        // Not cancelable, so back presses never close it on their own; only the key listener and
        // buttons end it.
        val builder = AlertDialog.Builder(context)
            .setTitle("新版本" + appBean.versionName)
            .setMessage(appBean.releaseNote)
            .setCancelable(false)
            .setOnKeyListener { dialog, keyCode, event ->
                // 返回键结束更新流程，其它按键只通知流程结束
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the back key; any other key is still left to the
                    // dialog. A key's release closes the dialog and goes on once; back also ends
                    // the update.
                    if (event.action == KeyEvent.ACTION_UP) {
                        dialog.dismiss()
                        mListener.finish()
                        mListener.after()
                    }
                    true
                } else {
                    if (event.action == KeyEvent.ACTION_UP) {
                        dialog.dismiss()
                        mListener.after()
                    }
                    false
                }
            }
        // With isConstraint set, no "later" button is added, leaving download or a key press as
        // the ways out.
        if (!appBean.isConstraint) {
            builder.setNegativeButton("下次再说") { _, _ ->
                mListener.nextCheck()
                mListener.after()
            }
        }
        val dialog = builder.setPositiveButton("下载安装") { _, _ ->
            updateAppManager.download(DownloadCallback().apply {
                onStart {
                    HProgressDialogUtils.showHorizontalProgressDialog(context, "下载进度", false)
                }
                // Progress is scaled to a rounded percent, e.g. 0.456 becomes 45.6 and then 46.
                onProgress { progress, _ ->
                    HProgressDialogUtils.setProgress((progress * 100).roundToInt())
                }
                // On success the progress dialog closes and only finish is reported.
                onFinish {
                    HProgressDialogUtils.cancel()
                    mListener.finish()
                }
                // A failed download closes the progress dialog, shows the message in a long error
                // toast and ends the flow with after.
                onError {
                    HProgressDialogUtils.cancel()
                    TastyToast.makeText(context, it, TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    mListener.after()
                }
                // Passes whether both storage permissions were granted back to the updater; on
                // refusal reports a denial with an empty string and calls after.
                onPermissionRequest { result ->
                    XXPermissions.with(context)
                        .permission(
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"
                        )
                        .request { _, all ->
                            result?.onRequestResult(all)
                            if (!all) {
                                mListener.onPermissionDenied("")
                                mListener.after()
                            }
                        }
                }
            })
        }.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }


}
