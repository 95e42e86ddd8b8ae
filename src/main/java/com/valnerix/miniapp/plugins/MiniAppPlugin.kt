/*
 * Exposes host features to mini-app web pages as JavascriptInterface methods that each receive a
 * WBCommand, read its paramsString and reply through invokeSuccess or invokeFailure, mostly with
 * error objects built by getError. Downloads go through DownloadUtil, and a ProgressHUD is driven
 * from the download listener's progress, success and failure callbacks. saveToGallery requests
 * storage permissions first and then hands off to the companion's downloadToGallery, which copies
 * the file into shared media storage on a one-off background thread and posts each reply back to
 * the main looper. The other methods read the clipboard, build an app-info JSON, toggle
 * pull-to-refresh, report by reflection whether a method is callable from the bridge, and open a
 * media picker through VideoChooser.
 */
package com.valnerix.miniapp.plugins

import android.app.Activity
import android.content.Context
import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.MiniAppActivity
import com.valnerix.miniapp.MiniAppFragment
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.component.SharedMediaStorage
import com.valnerix.miniapp.config.AppPlugin.ErrorCode
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.media.ProgressHUD
import com.valnerix.miniapp.media.VideoChooser
import com.valnerix.miniapp.utils.DownloadUtil
import com.valnerix.miniapp.utils.Extension
import com.sdsmdg.tastytoast.TastyToast
import com.zzwx.log.log
import com.zzwx.utils.Utility
import org.json.JSONObject
import org.simple.eventbus.EventBus
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MiniAppPlugin : BaseAppPlugin(), Parcelable {

    /**
     * Naming the companion CREATOR is what Android's Parcelable lookup requires; it also hosts
     * downloadToGallery, which therefore takes the plugin as an argument to reach getError.
     */
    companion object CREATOR : Parcelable.Creator<MiniAppPlugin> {
        override fun createFromParcel(parcel: Parcel): MiniAppPlugin {
            // The marker int written by writeToParcel is read and discarded so the parcel position
            // stays in step; since the plugin has no fields, a fresh instance is all that needs to
            // be rebuilt.
            parcel.readInt()
            return MiniAppPlugin()
        }

        override fun newArray(size: Int): Array<MiniAppPlugin?> {
            return arrayOfNulls(size)
        }

        /**
         * Called only from saveToGallery once permission is granted; it downloads url into the
         * external cache, then copies the file into shared media storage, choosing video, image or
         * generic storage by MIME type or file path. Each outcome sends exactly one reply on
         * command and shows a toast.
         */
        private fun downloadToGallery(
            activity: Activity,
            url: String,
            command: WBCommand,
            plugin: MiniAppPlugin
        ) {
            val hud = ProgressHUD(activity)
            hud.showProgressHUD("准备下载！")
            val saveFile = File(activity.externalCacheDir, "files")
            // The executor thread and the download callbacks are not the UI thread, so every HUD
            // dismissal, toast and command reply below is posted through this handler.
            val mainHandler = Handler(Looper.getMainLooper())

            DownloadUtil.get()
                .download(url, saveFile, object : DownloadUtil.OnDownloadListener {
                    override fun onDownloadSuccess(file: File, mime: String) {
                        mainHandler.post {
                            hud.dismissProgressHUD()
                        }

                        if (file.exists()) {

                            // A new single-thread executor per download keeps the media copy off
                            // the listener's thread; calling shutdown right after submit still
                            // lets the queued task run, then lets the thread end.
                            val executorService: ExecutorService =
                                Executors.newSingleThreadExecutor()

                            executorService.submit {
                                // Below Android Q, non-video files need the storage permission first
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PictureMimeType.isHasVideo(
                                        mime
                                    ) && !PictureMimeType.isUrlHasVideo(file.absolutePath)
                                ) {
                                    // In this branch the file always goes through storeFile, even
                                    // when it is an image, and the reply is posted from inside the
                                    // permission callback rather than after it.
                                    XXPermissions.with(activity)
                                        .permission(
                                            Permission.WRITE_EXTERNAL_STORAGE,
                                            Permission.READ_EXTERNAL_STORAGE
                                        )
                                        .request { permissions, all ->
                                            if (all) {
                                                SharedMediaStorage.storeFile(
                                                    MiniApp.app,
                                                    file,
                                                    mime,
                                                    keepOriginal = false
                                                )
                                                    .let { saved ->
                                                        mainHandler.post {
                                                            // A null result from storeFile means no
                                                            // shared-storage location was produced, and it is
                                                            // reported with the literal code -4 and the message
                                                            // "uri is null".
                                                            if (saved != null) {
                                                                command.invokeSuccess(
                                                                    saved.toString()
                                                                )
                                                                TastyToast.makeText(activity, "保存成功！", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                                                            } else {
                                                                command.invokeFailure(
                                                                    plugin.getError(
                                                                        -4,
                                                                        "uri is null"
                                                                    )
                                                                )
                                                            }
                                                        }

                                                    }
                                            } else {
                                                // A partial or refused grant ends the request with
                                                // ERROR_PERMISSION; nothing is written to shared
                                                // storage.
                                                mainHandler.post {
                                                    TastyToast.makeText(
                                                        activity,
                                                        "未获取到存储权限！",
                                                        TastyToast.LENGTH_SHORT,
                                                        TastyToast.ERROR
                                                    ).show()
                                                    command.invokeFailure(
                                                        plugin.getError(
                                                            ErrorCode.ERROR_PERMISSION,
                                                            "存储权限被拒绝！"
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                } else {
                                    // Routing order is video first, then image, then anything
                                    // else, each tested by MIME type or by file path; for example
                                    // "video/mp4" goes to storeVideo, "image/png" to storeImage
                                    // and "application/pdf" to storeFile. In storeVideo the
                                    // positional mime after the named keepOriginal means
                                    // keepOriginal is that function's third parameter, unlike the
                                    // other two calls.
                                    val saved =
                                        if (PictureMimeType.isHasVideo(mime) || PictureMimeType.isUrlHasVideo(
                                                file.absolutePath
                                            )
                                        ) {
                                            SharedMediaStorage.storeVideo(
                                                MiniApp.app,
                                                file,
                                                keepOriginal = false,
                                                mime
                                            )
                                        } else if (PictureMimeType.isHasImage(mime) || PictureMimeType.isUrlHasImage(
                                                file.absolutePath
                                            )
                                        ) {
                                            SharedMediaStorage.storeImage(
                                                MiniApp.app,
                                                file,
                                                mime,
                                                keepOriginal = false
                                            )
                                        } else {
                                            SharedMediaStorage.storeFile(
                                                MiniApp.app,
                                                file,
                                                mime,
                                                keepOriginal = false
                                            )
                                        }
                                    mainHandler.post {
                                        if (saved != null) {
                                            command.invokeSuccess(saved.toString())
                                            TastyToast.makeText(activity, "保存成功！", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS).show()
                                        } else command.invokeFailure(plugin.getError(-4, "uri is null"))
                                    }
                                }
                            }
                            // shutdown does not cancel the submitted task; it only stops the
                            // executor from taking new ones.
                            executorService.shutdown()
                        } else {
                            // A success callback whose file is missing on disk is treated as a
                            // failure with ERROR_NORMAL and an error toast.
                            mainHandler.post {
                                command.invokeFailure(plugin.getError(ErrorCode.ERROR_NORMAL, "本地文件不存在！"))
                                TastyToast.makeText(
                                    activity,
                                    "保存失败！", TastyToast.LENGTH_SHORT,
                                    TastyToast.ERROR
                                ).show()
                            }
                        }
                    }

                    override fun onDownloading(progress: Int) {
                        // progress arrives as a 0–100 percentage and the HUD takes a 0–1 fraction,
                        // so 45 becomes 0.45 with a "45%" label.
                        hud.updateProgressHUD(progress / 100f, 0f, "保存中（${progress}%）")
                    }

                    // Failure replies before dismissing the HUD, all inside one posted block so
                    // the order is fixed on the main thread.
                    override fun onDownloadFailed() {
                        mainHandler.post {
                            command.invokeFailure(plugin.getError(ErrorCode.ERROR_NORMAL, "下载失败"))
                            hud.dismissProgressHUD()
                            TastyToast.makeText(
                                activity, "下载失败！", TastyToast.LENGTH_SHORT,
                                TastyToast.ERROR
                            ).show()

                        }
                    }
                })

        }
    }

    /**
     * Zero means the parcelled form carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only a marker value is written, because the plugin keeps no state worth restoring.
        parcel.writeInt(1)
    }

    /**
     * Replies with the first clip item as text; an empty clipboard, a missing clip or a null
     * coercion all give an empty string. coerceToText turns non-text items such as URIs into a
     * text form.
     */
    @JavascriptInterface
    fun getClipboardText(context: Context, command: WBCommand) {
        val clipboard: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Gets the clipboard data from the clipboard
        val clip = clipboard.primaryClip
        val item = clip?.getItemAt(0)

        // Gets the clipboard as text.
        val pasteData = item?.coerceToText(context)
        command.invokeSuccess(pasteData?.toString() ?: "")
    }

    /**
     * 通知用户退出
     */
    @JavascriptInterface
    fun notifyUserLogout(command: WBCommand) {
        log.e(false, "【MiniAppPlugin】" + "notify user logout")
        // Broadcasts Boolean true under the "user_logout" tag on the default EventBus, so any
        // subscriber registered for that tag handles the logout.
        EventBus.getDefault().post(true, "user_logout")
    }

    /**
     * 判断方法是否支持的方法
     */
    @JavascriptInterface
    fun isMethodSupport(command: WBCommand) {
        // Strips one leading and one trailing quote, so a JSON string "\"download\"" becomes
        // download; a null paramsString becomes an empty name, which matches no method.
        val methodName: String = command.paramsString?.removePrefix("\"")?.removeSuffix("\"") ?: ""
        try {
            var isSupport = false
            kotlin.run {
                // Class.methods lists public methods, inherited ones included, and an overload
                // counts only if it carries @JavascriptInterface; for example "download" answers
                // true, while "describeContents" answers false because it is not annotated.
                MiniAppPlugin::class.java.methods.forEach {
                    if (it.name == methodName) {
                        val annotationNames = it.declaredAnnotations.map { annotation ->
                            annotation.annotationClass.qualifiedName
                        }
                        if (annotationNames.contains(JavascriptInterface::class.qualifiedName)) {
                            isSupport = true
                            // return@run leaves the whole run block, so the scan stops at the
                            // first annotated match.
                            return@run
                        }
                    }
                }
            }
            command.invokeSuccess(isSupport.toString())
        } catch (e: Exception) {
            // Any reflection error is reported as a successful "false" rather than as a failure.
            command.invokeSuccess("false")
        }
    }

    @JavascriptInterface
    fun download(activity: Activity, command: WBCommand, webView: WebView) {
        // Every double quote is removed, not only the surrounding ones, so a JSON-quoted URL
        // arrives bare.
        val url = command.paramsString?.replace("\"", "")
        if (url != null) {
            var saveFile =
                Utility.getAppCacheDir(webView.context, "mini-app/resources")
            // The destination folder must exist before DownloadUtil writes into it.
            if (!saveFile.exists()) {
                saveFile.mkdirs()
            }
            val hud = ProgressHUD(activity)
            // The HUD is shown on the UI thread because this bridge method may be entered off it.
            activity.runOnUiThread {
                hud.showProgressHUD("准备下载")
            }

            DownloadUtil.get()
                .download(
                    url,
                    saveFile,
                    object : DownloadUtil.OnDownloadListener {
                        override fun onDownloadSuccess(file: File, mime: String) {
                            // The completion toast is queued before the existence check, so it
                            // appears even when the reply turns out to be a failure.
                            activity.runOnUiThread {
                                hud.dismissProgressHUD()
                                TastyToast.makeText(
                                    activity, "下载完成！",
                                    TastyToast.LENGTH_SHORT, TastyToast.SUCCESS
                                ).show()
                            }
                            if (file.exists()) {
                                var saved = SharedMediaStorage.storeFile(
                                    MiniApp.app,
                                    file, mime, keepOriginal = false
                                )
                                if (saved != null) {
                                    command.invokeSuccess(saved.toString())
                                } else {
                                    command.invokeSuccess(Uri.fromFile(file).toString())
                                }
                            } else {
                                command.invokeFailure(getError(ErrorCode.ERROR_NORMAL, "文件读取错误！"))
                            }
                        }

                        override fun onDownloading(progress: Int) {
                            activity.runOnUiThread {
                                hud.updateProgressHUD(
                                    progress.toFloat() / 100,
                                    0f, "下载中(${progress}%)..."
                                )
                            }
                        }

                        override fun onDownloadFailed() {
                            // The failure reply is sent straight from the listener thread, while
                            // only the HUD dismissal is moved to the UI thread.
                            command.invokeFailure(getError(ErrorCode.ERROR_NORMAL, "文件下载失败！"))
                            activity.runOnUiThread {
                                hud.dismissProgressHUD()
                            }
                        }
                    })

        }
    }

    /**
     * 启用系统下拉刷新方法
     */
    @JavascriptInterface
    fun enablePullRefresh(fragment: MiniAppFragment, command: WBCommand) {
        // toBoolean is true only for "true" in any letter case, so a quoted "\"true\"" gives
        // false; a null paramsString leaves pull-to-refresh unchanged.
        command.paramsString?.toBoolean()?.let {
            fragment.enablePullToRefresh(it)
        }
    }

    /**
     * 获取应用信息
     * 返回JSON字符串，有以下值：
     * app_name： APP名字
     * app_version： 宿主版本号
     * mode： 标记（用于哪里）
     * mini_app_code： 小程序版本code
     * mini_app_version： 小程序版本号
     * app_code： 宿主版本code
     * publish_time： 发布时间
     */
    @JavascriptInterface
    fun getAppInfo(context: Context, command: WBCommand, dbMiniApp: DBMiniApp?) {
        // With no dbMiniApp the defaults are "--", 0 and "", and a null open_id makes
        // JSONObject.put remove the key, so "mode" is then left out of the reply.
        val json = JSONObject()
        json.put("app_version", Utility.getAppVersionName(context))
        json.put("mini_app_version", dbMiniApp?.version_name ?: "--")
        json.put("app_code", Utility.getAppVersionCode(context).toInt())
        json.put("mini_app_code", dbMiniApp?.version_code ?: 0)
        json.put("mode", dbMiniApp?.open_id)
        json.put("publish_time", dbMiniApp?.publish_time ?: "")
        json.put("app_name", Utility.getAppName(context))
        command.invokeSuccess(json.toString())
    }

    @JavascriptInterface
    fun saveToGallery(activity: Activity, command: WBCommand) {
        // Quotes are stripped as in download, and the result must also pass Extension.isUrl;
        // otherwise the call fails with ERROR_ARGUMENT and no permission is requested.
        val url = command.paramsString?.replace("\"", "")

        if (url != null && Extension.isUrl(url)) {
            // Both storage permissions are requested up front; onGranted with all false means only
            // some were granted and is handled as a refusal.
            XXPermissions.with(activity)
                .permission(
                    Permission.READ_EXTERNAL_STORAGE,
                    Permission.WRITE_EXTERNAL_STORAGE
                )
                .request(object : OnPermissionCallback {
                    // 同意权限
                    override fun onGranted(permissions: List<String?>, all: Boolean) {
                        if (all) {
                            downloadToGallery(activity, url, command, this@MiniAppPlugin)
                        } else {
                            command.invokeFailure(getError(ErrorCode.ERROR_PERMISSION, "没有访问存储权限！"))
                            TastyToast.makeText(
                                activity, "没有访问存储权限！",
                                TastyToast.LENGTH_SHORT, TastyToast.ERROR
                            ).show()
                        }
                    }

                    // 拒绝权限
                    override fun onDenied(permissions: List<String?>, never: Boolean) {
                        super.onDenied(permissions, never)
                        // An outright denial gives the same ERROR_PERMISSION reply and toast as a
                        // partial grant.
                        command.invokeFailure(getError(ErrorCode.ERROR_PERMISSION, "没有访问存储权限！"))

                        TastyToast.makeText(
                            activity, "没有访问存储权限！",
                            TastyToast.LENGTH_SHORT,
                            TastyToast.ERROR
                        ).show()
                    }
                })
        } else {
            command.invokeFailure(getError(ErrorCode.ERROR_ARGUMENT, "URL参数错误！"))
        }

    }

    /**
     * 选择图片/视频
     */
    @JavascriptInterface
    fun openGallery(activity: MiniAppActivity, command: WBCommand) {
        val paramsString = command.paramsString
        // A missing parameter string fails with a JSON object built inline with "code" and "error"
        // keys instead of through getError.
        if (paramsString == null) {
            command.invokeFailure(JSONObject().apply {
                put("code", ErrorCode.ERROR_NORMAL)
                put("error", "参数错误！")
            }.toString())
            return
        }
        // Text that is not a JSON object makes this constructor throw before any picker is shown.
        val params = JSONObject(paramsString)
        val mimeType = params.optString("mimeType")
        // "image/jpeg, video/mp4" splits into trimmed ["image/jpeg", "video/mp4"]; a missing key
        // gives optString's empty string and so a single empty entry.
        val mimeTypes = mimeType.split(",").map { it.trim() }
        // Defaults when a key is absent are 9 items, a max duration of 0 and no camera capture.
        val max = params.optInt("max", 9)
        val maxDuration = params.optInt("maxDuration", 0)
        val capture = params.optBoolean("capture", false)
        val strategy = params.optJSONObject("imageStrategy")

        val imageSizeMatcher = if (strategy != null) {
            val width = strategy.optInt("width")
            val height = strategy.optInt("height")
            val scaleMode = strategy.optString("scaleMode")
            // Any unrecognised or missing scaleMode falls back to ORIGINAL, and a missing width or
            // height becomes 0.
            val mode = when (scaleMode) {
                "contain_width" -> VideoChooser.ImageSizeMatcher.Mode.CONTAIN_WIDTH
                "contain_height" -> VideoChooser.ImageSizeMatcher.Mode.CONTAIN_HEIGHT
                "contain_size" -> VideoChooser.ImageSizeMatcher.Mode.CONTAIN_SIZE
                else -> VideoChooser.ImageSizeMatcher.Mode.ORIGINAL
            }
            VideoChooser.ImageSizeMatcher(mode, width, height)
        } else {
            null
        }

        val hasImage = mimeTypes.any { it.startsWith("image/") }
        val hasVideo = mimeTypes.any { it.startsWith("video/") }

        // Images and videos both give ofAll, only images give ofImage, and everything else,
        // including an empty list or "audio/mpeg", falls through to ofVideo.
        val selectMimeType = when {
            hasImage && hasVideo -> SelectMimeType.ofAll()
            hasImage -> SelectMimeType.ofImage()
            else ->SelectMimeType.ofVideo()
        }

        val config = VideoChooser.Config(
            max = max,
            maxVideoDuration = maxDuration,
            capture = capture,
            sizeMatcher = imageSizeMatcher
        )

        val videoChooser = VideoChooser(activity)
        videoChooser.showPictureGallery(
            selectMimeType,
            config,
            object : VideoChooser.OnVideoTranscodeListener {

                // Cancelling the picker is reported as a failure carrying the message VideoChooser
                // supplies.
                override fun onCancel(message: String) {
                    command.invokeFailure(getError(ErrorCode.ERROR_NORMAL, message))
                }

                override fun onSuccess(mediaInfo: String) {
                    //设置返回的可用视频
                    log.e(false, "【MiniAppPlugin】" + "medias: $mediaInfo")
                    // mediaInfo is forwarded to the page unchanged, exactly as VideoChooser
                    // produced it.
                    command.invokeSuccess(mediaInfo)
                }
            })


    }

}
