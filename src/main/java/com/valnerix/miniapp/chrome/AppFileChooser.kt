/*
 * Handles a web page's file-chooser request: it reads the accepted MIME types and capture flag
 * from the chooser parameters, folds them into a bitmask of FLAG_* options, and either jumps
 * straight to one action or shows a bottom sheet of choices. Each choice first passes runtime
 * permission requests, then opens a PictureSelector camera or gallery, a FilePickerManager file
 * list, or a camera supplied by the MiniApp protocol. Results are turned into Uris and delivered
 * to exactly one sink chosen by the Builder: a single-Uri ValueCallback, a Uri-array
 * ValueCallback, or a JS channel sender that receives a JSON array string. Cancellation sends null
 * to that sink. mMenuFlag is set when the chooser opens and reused by later permission callbacks,
 * and mCameraState selects how intent results are read.
 */
package com.valnerix.miniapp.chrome

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import bottomsheet.ActionSheetController
import bottomsheet.WeakCallbackSender
import com.android.picker.file.config.FilePickerManager
import com.android.picker.file.config.OnChooseResultListener
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.animators.AnimationType
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.ToastUtils
import com.valnerix.miniapp.AppActionActivity
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.R
import com.valnerix.miniapp.utils.Extension
import com.valnerix.miniapp.utils.Extension.fit
import com.zzwx.log.log
import java.io.File
import java.util.ArrayList
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * APP选择文件，自用，根据WebView去改
 */
internal class AppFileChooser(builder: Builder) {

    /**
     * Context for every permission request, picker launch, string lookup and content resolver
     * call, so it must stay alive until a result or cancel has been delivered.
     */
    private val mActivity: Activity = builder.mActivity

    /**
     * android 5.0以下
     */
    private var mUriValueCallback: ValueCallback<Uri>? = builder.mUriValueCallback

    /**
     * android 5.0以及以上
     */
    private var mUriValueCallbacks: ValueCallback<Array<Uri>>? = builder.mUriValueCallbacks

    /**
     * True after setUriValueCallbacks and false after setUriValueCallback. It decides whether
     * accept types are parsed at all and whether results go out as an array or as a single Uri.
     */
    private var mIsAboveLollipop: Boolean = builder.mIsAboveLollipop
    /**
     * Supplies accept types, the capture flag and the single/multiple mode. When null, the chooser
     * falls back to the file-only path with single selection.
     */
    private val mFileChooserParams: WebChromeClient.FileChooserParams? =
        builder.mFileChooserParams

    /**
     * When true, results and cancels go only to mJsChannelCallback, and both ValueCallback fields
     * are ignored.
     */
    private var mJsChannel: Boolean = builder.mJsChannel
    /**
     * When true, onIntentResult expects one Uri in the "KEY_URI" extra instead of reading data or
     * clip data. The sheet's file and gallery options reset it to false.
     */
    private var mCameraState: Boolean = false
    private val mWebView: WebView? = builder.mWebView
    /**
     * Bitmask computed by openFileChooserInternal. permissionResult reuses it to resume the camera
     * after a permission round trip, so it is only meaningful once the chooser has been opened.
     */
    private var mMenuFlag: Int = 0
    /**
     * Created only in JS channel mode; otherwise it is null and the JS-only paths have nothing to
     * send to.
     */
    private var mJsChannelCallback = if (mJsChannel)
        WeakCallbackSender.create(builder.mJsChannelCallback)
    else
        null

    /**
     * Shows the FileActionItem array and reports the tapped item to the Handler.Callback built by
     * getCallBack.
     */
    private val mUIController: ActionSheetController = ActionSheetController(mActivity)
    private var mAcceptType: String = builder.mAcceptType

    /**
     * The FLAG_* constants are distinct bits (1, 2, 4, 8, 16, 32), so any set of menu options can
     * be combined with "or" and tested with "and".
     */
    companion object {
        /**
         * Lets Java callers reach the factory statically; the returned builder already has the web
         * view set.
         */
        @JvmStatic
        fun newBuilder(activity: Activity, webView: WebView): Builder =
            Builder(activity).setWebView(webView)

        /**
         * 自定义文件选择请求码
         */
        const val REQUEST_CODE: Int = 596

        /**
         * 拍摄图片
         */
        private const val FLAG_CAMERA = 1

        /**
         * 相册图片
         */
        private const val FLAG_IMAGE = 1.shl(1)

        /**
         * 文件
         */
        private const val FLAG_FILE = 1.shl(2)

        /**
         * 视频
         */
        private const val FLAG_VIDEO = 1.shl(3)

        /**
         * 录制视频
         */
        private const val FLAG_RECORDER = 1.shl(4)

        /**
         * 音频
         */
        private const val FLAG_AUDIO = 1.shl(5)

        private const val FROM_INTENTION_CODE = 21


    }


    /**
     * 弹出选择器
     */
    fun openFileChooser() {
        // Off the main thread, it reposts itself to the main looper and returns, so the sheet and
        // pickers are always created on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { openFileChooser() }
            return
        }
        openFileChooserInternal()
    }


    /**
     * 打开文件选择器
     */
    private fun openFileChooserInternal() {
        // acceptType collects non-media types for the file option; acceptTypeImage and
        // acceptTypeVideo collect comma-joined image and video types for the gallery option.
        val acceptType = StringBuilder()
        val acceptTypeImage = StringBuilder()
        val acceptTypeVideo = StringBuilder()
        val list = mutableListOf<FileActionItem>()
        var menuFlag = 0
        val fileChooserParams = mFileChooserParams
        // Accept types are parsed only in array-callback mode when params and their acceptTypes
        // exist. Otherwise menuFlag stays 0 and becomes FLAG_FILE below.
        if (mIsAboveLollipop && fileChooserParams != null && fileChooserParams.acceptTypes != null) {
            for (item: String in fileChooserParams.acceptTypes) {
                // Empty entries are skipped, so an array holding only "" behaves like no accept
                // types.
                if (TextUtils.isEmpty(item)) continue
                when {
                    item.contains("*/*") -> {
                        menuFlag = menuFlag or FLAG_FILE
                        acceptType.append(item)
                    }
                    item.contains("image/") -> {
                        menuFlag = if (fileChooserParams.isCaptureEnabled) {
                            menuFlag or FLAG_CAMERA
                        } else {
                            menuFlag or (FLAG_CAMERA or FLAG_IMAGE)
                        }
                        if (acceptTypeImage.isNotEmpty()) {
                            acceptTypeImage.append(",")
                        }
                        acceptTypeImage.append(item)
                    }
                    item.contains("video/") -> {
                        // Same rule for video: with capture only the recorder bit (16); without it
                        // recorder plus video gallery (16 or 8 = 24).
                        menuFlag = if (fileChooserParams.isCaptureEnabled) {
                            menuFlag or FLAG_RECORDER
                        } else {
                            menuFlag or (FLAG_RECORDER or FLAG_VIDEO)
                        }
                        if (acceptTypeVideo.isNotEmpty()) {
                            acceptTypeVideo.append(",")
                        }
                        acceptTypeVideo.append(item)
                    }
                    item.contains("audio/") -> {
                        // Only the bit is set; the audio type string itself is not kept.
                        menuFlag = menuFlag or FLAG_AUDIO
                    }
                    else -> {
                        // Any other type, such as "application/pdf", enables the file option and
                        // is comma-joined into acceptType.
                        menuFlag = menuFlag or FLAG_FILE
                        if (acceptType.isNotEmpty()) {
                            acceptType.append(",")
                        }
                        acceptType.append(item)
                    }
                }
            }
        }
        // If nothing usable was found, the request becomes a plain file pick.
        if (menuFlag == 0) {
            menuFlag = FLAG_FILE
        }
        // Stored so the sheet callback and permissionResult can reopen the camera with the same
        // mask.
        mMenuFlag = menuFlag

        when (menuFlag) {
            FLAG_CAMERA,
            FLAG_RECORDER,
            FLAG_RECORDER or FLAG_CAMERA -> {
                onCameraAction(menuFlag)
                return
            }

            FLAG_FILE -> {
                fileChooser(fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                return
            }

            FLAG_AUDIO -> {
                chooseAudio()
                return
            }
        }

        //拍摄
        if (menuFlag and FLAG_RECORDER != 0 && menuFlag and FLAG_CAMERA != 0) {
            // At most one shooting item is added. Code 0 matches getCallBack's camera branch, and
            // the item carries the whole menuFlag so the camera opens in the right mode.
            list.add(
                FileActionItem(
                    mActivity.getString(R.string.camera_shoot),
                    0,
                    menuFlag,
                    "video/*,image/*",
                    mFileChooserParams
                )
            )
        } else if (menuFlag and FLAG_RECORDER != 0) {
            list.add(
                FileActionItem(
                    mActivity.getString(R.string.mini_app_shoot_video),
                    0,
                    menuFlag,
                    "video/*",
                    mFileChooserParams
                )
            )
        } else if (menuFlag and FLAG_CAMERA != 0) {
            list.add(
                FileActionItem(
                    mActivity.getString(R.string.mini_app_camera),
                    0,
                    menuFlag,
                    "image/*",
                    mFileChooserParams
                )
            )
        }

        //相册
        if (menuFlag and FLAG_VIDEO != 0 && menuFlag and FLAG_IMAGE != 0) {
            val type = StringBuilder(acceptTypeImage.toString())
            if (type.isNotEmpty()) {
                type.append(",")
                type.append(acceptTypeVideo.toString())
            }
            list.add(
                FileActionItem(
                    (mActivity.getString(R.string.mini_app_gallery)),
                    4,
                    menuFlag,
                    type.toString(),
                    mFileChooserParams
                )
            )
        } else if (menuFlag and FLAG_VIDEO != 0) {
            // Code 3 makes getCallBack open the gallery in video-only mode.
            list.add(
                FileActionItem(
                    (mActivity.getString(R.string.mini_app_gallery)),
                    3,
                    menuFlag,
                    acceptTypeVideo.toString(),
                    mFileChooserParams
                )
            )
        } else if (menuFlag and FLAG_IMAGE != 0) {
            // Code 2 makes getCallBack open the gallery in image-only mode.
            list.add(
                FileActionItem(
                    (mActivity.getString(R.string.mini_app_gallery)),
                    2,
                    menuFlag,
                    acceptTypeImage.toString(),
                    mFileChooserParams
                )
            )
        }

        //文件选择器
        if (menuFlag and FLAG_FILE != 0) {
            // Code 1 makes getCallBack run fileChooser; the item carries the collected non-media
            // types.
            list.add(
                FileActionItem(
                    (mActivity.getString(R.string.mini_app_file_chooser)),
                    1,
                    menuFlag,
                    acceptType.toString(),
                    mFileChooserParams
                )
            )
        }
        // Sheet order is shooting, gallery, file, following the order of the additions above.
        val actionItems: Array<FileActionItem> = list.toTypedArray()

        mWebView!!.url
        mUIController.show(actionItems, getCallBack())
    }

    /**
     * 底部View点击事件回调
     * what: 0 拍摄，1 文件，2 图片，3 视频，4 图片和视频
     */
    private fun getCallBack(): Handler.Callback {
        // obj is the tapped FileActionItem or null, and its extra is read back as the
        // FileChooserParams passed in when the item was built. imageNum is 9 for multiple mode and
        // 1 otherwise, and it caps the gallery selection.
        return Handler.Callback {
            val item = it.obj as FileActionItem?
            val param = item?.extra as FileChooserParams?
            val imageNum =
                if (param?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) 9 else 1
            // Codes follow the FileActionItem second arguments: 0 camera, 1 file, 2 to 4 gallery,
            // and any other code cancels. Returning true marks the message as handled.
            when (it.what) {
                0 -> {
                    if (item != null) {
                        // Prefers the item's own mask and falls back to mMenuFlag when no item
                        // came with the message.
                        onCameraAction(item.flag)
                    } else {
                        onCameraAction(mMenuFlag)
                    }
                }
                1 -> {
                    mCameraState = false
                    fileChooser(param?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                2,
                3,
                4 -> {
                    mCameraState = false
                    val mode: Int
                    when (it.what) {
                        // Picks the gallery media mode: 2 images, 3 videos, 4 all media.
                        2 -> mode = SelectMimeType.ofImage()
                        3 -> mode = SelectMimeType.ofVideo()
                        else -> mode = SelectMimeType.ofAll()
                    }
                    // The gallery opens only when every requested permission is reported granted.
                    XXPermissions.with(mActivity)
                        .permission(Permission.READ_EXTERNAL_STORAGE)
                        .request { _, all ->
                            if (all) {
                                showPictureGallery(mode, imageNum)
                            }
                        }
                }

                else -> {
                    cancel()
                }
            }
            true
        }
    }

    private fun getGalleryIntent(type: String, multiple: Boolean): Intent {
        // Builds an ACTION_PICK over external images with the given type, requests multi-select
        // through EXTRA_ALLOW_MULTIPLE, and wraps it in a system chooser titled "相册".
        val gallery = Intent(Intent.ACTION_PICK)
        gallery.type = type
        gallery.setDataAndType(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            type
        )
        gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(gallery, "相册")
    }

    /**
     * Android 5.0以下选择文件回调
     */
    private fun belowLollipopUriCallback(data: Intent?) {
        // A missing intent is delivered as Uri.EMPTY rather than null.
        if (data == null) {
            mUriValueCallback?.onReceiveValue(Uri.EMPTY)
            return
        }
        mUriValueCallback?.onReceiveValue(data.data)
    }

    /**
     * Android 5.0及以上：尝试获取持久化Uri权限，然后回调
     */
    private fun aboveLollipopCheckFilesAndCallback(datas: Array<Uri>?, isCamera: Boolean) {
        // Runs only when an array callback exists. Each Uri gets an attempt at a persistable
        // read/write grant, and failures (for example on Uris that offer no persistable grant) are
        // swallowed by runCatching so delivery still happens.
        mUriValueCallbacks?.let {
            if (datas != null && datas.isNotEmpty()) {
                val resolver = mActivity.contentResolver
                for (item in datas) {
                    runCatching {
                        resolver.takePersistableUriPermission(
                            item, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
            }
            // Non-camera results replace null with an empty array; camera results pass datas
            // through unchanged, even when null.
            if (!isCamera) it.onReceiveValue(datas ?: arrayOf()) else it.onReceiveValue(datas)
        }
    }

    /**
     * 检测要求的权限
     */
    private fun checkNeedPermission(): MutableList<String> {
        // Lists only what is still missing: CAMERA if not granted, and both storage permissions if
        // the pair is not granted. An empty list means nothing needs to be requested.
        val permissions: MutableList<String> = mutableListOf()
        if (!XXPermissions.isGranted(mActivity, Permission.CAMERA)) {
            permissions.add(Permission.CAMERA)
        }
        if (!XXPermissions.isGranted(
                mActivity, Permission.WRITE_EXTERNAL_STORAGE,
                Permission.READ_EXTERNAL_STORAGE
            )
        ) {
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Permission.READ_EXTERNAL_STORAGE)
        }
        return permissions
    }

    /**
     * 处理要操作的权限
     */
    private val mPermissionListener: AppActionActivity.PermissionListener = object : AppActionActivity.PermissionListener {
        // Re-checks the real grant state with AppWebUtils.hasPermission instead of reading
        // grantResults, and takes the origin code from "KEY_FROM_INTENTION"; Bundle.getInt yields
        // 0 when the key is absent.
        override fun onRequestPermissionsResult(
            permissions: Array<out String>, grantResults: IntArray,
            extras: Bundle
        ) {
            val result: Boolean = AppWebUtils.hasPermission(mActivity, *permissions)
            val fromIntentionCode = extras.getInt("KEY_FROM_INTENTION")
            permissionResult(result, fromIntentionCode)
        }
    }

    /**
     * 权限结果
     */
    private fun permissionResult(grant: Boolean, fromIntention: Int) {
        // Code 2 comes from onCameraAction and resumes the camera with mMenuFlag; code 5 resumes
        // the file picker. Denial cancels, and any other code is ignored.
        when (fromIntention) {
            2 -> {
                if (grant) {
                    openCameraAction(mMenuFlag)
                } else {
                    cancel()
                }
            }

            5 -> {
                if (grant) {
                    touchOffFileChooserAction(mFileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                } else {
                    cancel()
                }

            }
        }
    }

    /**
     * 事件取消
     */
    private fun cancel() {
        // Sends null to the active sink. The ValueCallbacks are cleared after use, so a later
        // cancel or result no longer reaches them.
        if (mJsChannel) {
            mJsChannelCallback?.sendMessage(null)
        } else {
            mUriValueCallback?.onReceiveValue(null)
            mUriValueCallback = null
            mUriValueCallbacks?.onReceiveValue(null)
            mUriValueCallbacks = null
        }
    }

    /**
     * 点文件选择器
     */
    private fun fileChooser(multiple: Boolean) {
        //申请文件读取权限
        XXPermissions.with(mActivity)
            .permission(Permission.READ_EXTERNAL_STORAGE)
            .request { permissions, all ->
                if (all) {
                    // The file picker opens only when read permission is granted; otherwise the
                    // page receives null.
                    touchOffFileChooserAction(multiple)
                } else {
                    cancel()
                }
            }
    }

    /**
     * 处理intent事件
     */
    private fun getFileChooserIntent(): Intent {
        //5.0以上
        if (mIsAboveLollipop && mFileChooserParams != null) {
            // Uses the intent WebView builds from the params and swaps ACTION_GET_CONTENT for
            // ACTION_OPEN_DOCUMENT, which returns document Uris that can carry persistable grants.
            val intent = mFileChooserParams.createIntent()
            if (intent != null) {
                if (intent.action == Intent.ACTION_GET_CONTENT) {
                    intent.action = Intent.ACTION_OPEN_DOCUMENT
                }
                return intent
            }
        }
        //自行构建
        val intent = Intent()
        // Fallback when there are no params or no intent: an openable-documents request filtered
        // by mAcceptType.
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (TextUtils.isEmpty(mAcceptType)) {
            intent.type = "*/*"
        } else {
            intent.type = mAcceptType
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Wrapped in a system chooser with an empty title.
        return Intent.createChooser(intent, "")
    }

    private fun getAudioIntent() {

    }

    /**
     * 处理intent返回结果
     */
    private fun onIntentResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored without cancelling.
        if (REQUEST_CODE != requestCode) {
            return
        }
        // A cancelled result, missing data, or any code other than RESULT_OK all cancel.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            cancel()
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            cancel()
            return
        }
        if (mJsChannel) {
            // Camera results must carry a Uri under "KEY_URI"; other results are read by
            // processData from data or clip data.
            val datas = if (mCameraState) {
                val uri = data.getParcelableExtra<Uri>("KEY_URI")
                arrayOf(uri!!)
            } else {
                processData(data)
            }
            convertFileAndCallback(datas)
            return
        }
        if (mIsAboveLollipop) {
            val datas = if (mCameraState) {
                val uri = data.getParcelableExtra<Uri>("KEY_URI")
                arrayOf(uri!!)
            } else {
                processData(data)
            }
            aboveLollipopCheckFilesAndCallback(datas, mCameraState)
        } else {
            // In single-Uri mode a missing callback turns the result into a cancel.
            if (mUriValueCallback == null) {
                cancel()
                return
            }
            if (mCameraState) {
                val uri = data.getParcelableExtra<Uri>("KEY_URI")
                mUriValueCallback?.onReceiveValue(uri!!)
            } else {
                belowLollipopUriCallback(data)
            }
        }

    }

    /**
     * 对返回的数据进行处理
     */
    private fun processData(data: Intent?): Array<Uri>? {
        // Prefers the single data Uri and reads clipData only when dataString is empty, as happens
        // with multi-select. Example: one file gives [data], three selected files give three clip
        // Uris, and neither gives null.
        data ?: return null
        val uri = data.dataString
        var uris: Array<Uri>? = null
        if (!TextUtils.isEmpty(uri)) {
            return arrayOf(Uri.parse(uri))
        }
        val clipData = data.clipData
        if (clipData != null && clipData.itemCount > 0) {
            val uriList = mutableListOf<Uri>()
            for (index in 0 until clipData.itemCount) {
                uriList.add(clipData.getItemAt(index).uri)
            }
            uris = uriList.toTypedArray()
        }
        return uris
    }

    /**
     * Routes AppActionActivity's result into onIntentResult.
     */
    private fun getChooserListener(): AppActionActivity.ChooserListener {
        return object : AppActionActivity.ChooserListener {
            override fun onChoiceResult(requestCode: Int, resultCode: Int, data: Intent?) {
                onIntentResult(requestCode, resultCode, data)
            }
        }
    }

    private fun chooseAudio() {
        // Audio goes through the PictureSelector gallery with single selection.
        showPictureGallery(SelectMimeType.TYPE_AUDIO, 1)
    }

    private fun chooseGallery(type: String, multiple: Boolean) {
        val action = Action()
        action.action = AppActionActivity.ACTION_FILE
        // The listener is set before the activity starts so its result reaches onIntentResult.
        // Launch failures are only printed.
        AppActionActivity.chooserListener = getChooserListener()
        runCatching {
            mActivity.startActivity(
                Intent(mActivity, AppActionActivity::class.java)
                    .putExtra(
                        "KEY_ACTION",
                        action
                    )
                    .putExtra(
                        "KEY_FILE_CHOOSER_INTENT",
                        getGalleryIntent(type, multiple)
                    )
            )
        }.onFailure {
            it.printStackTrace()
        }
    }

    /**
     * 处理返回数据
     */
    private fun convertFileAndCallback(uris: Array<Uri>?) {
        // Builds JSON only when AppWebUtils.uriToPath returns a non-empty result. Each Uri becomes
        // {"filepath": parsed path, "uri": string}, and an item that hits a JSONException is
        // skipped. Example: two Uris give a two-element array string.
        if (uris != null && uris.isNotEmpty()) {
            val paths = AppWebUtils.uriToPath(mActivity, uris)
            if (paths != null && paths.isNotEmpty()) {
                val sender = mJsChannelCallback
                if (sender != null) {
                    val array = JSONArray()
                    for (uri in uris) {
                        val path = AppWebUtils.parseUri(mActivity, uri)
                        try {
                            val item = JSONObject()
                            item.put("filepath", path)
                            item.put("uri", uri.toString())
                            array.put(item)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    mJsChannelCallback?.sendMessage(array.toString())
                }
                return
            }
        }
        // Reached only from JS channel paths, where the sender was created; an empty or
        // unresolvable selection sends null.
        mJsChannelCallback!!.sendMessage(null)
    }

    /**
     * 打开文件选择器事件(自定义)
     */
    private fun touchOffFileChooserAction(multiple: Boolean) {
        // Allows up to 9 files in multiple mode and 1 otherwise. Picked paths go to onFilePicker,
        // and a dismissal cancels.
        FilePickerManager.from(mActivity)
            .setTheme(R.style.FilePicker)
            .maxSelectable(if (multiple) 9 else 1)
            .withTitle("选择文件")
            .setOnFileChooseResultListener(object:OnChooseResultListener{
                override fun onCancel() {
                    cancel()
                }

                override fun onResult(files: List<String>) {
                    onFilePicker(files)
                }

            })
            .forResult(REQUEST_CODE)
    }

    private fun onFilePicker(it: List<String>?) {
        val uris = it.let {
            var uriArray:Array<Uri>? = null
            if (it != null) {
                val uriList: MutableList<Uri> = ArrayList(it.size)
                for (path in it) {
                    uriList.add(Uri.fromFile(File(path)))
                }
                uriArray = uriList.toTypedArray()
            }
            uriArray
        }
        if (mJsChannel) {
            convertFileAndCallback(uris)
        } else {
            if (mIsAboveLollipop){
                aboveLollipopCheckFilesAndCallback(uris, mCameraState)
            } else {
                if (mUriValueCallback == null) {
                    cancel()
                    return
                }
                if (mCameraState) {
                    // Single-Uri mode delivers only the first Uri, or null when there is none.
                    mUriValueCallback?.onReceiveValue(uris?.firstOrNull())
                } else {
                    mUriValueCallback?.onReceiveValue(uris?.firstOrNull())
                }
            }
        }
    }

    /**
     * 选项
     */
    private fun onCameraAction(flag: Int) {
        // Camera permission comes first. On Android 6.0 and later, if camera or storage is still
        // missing, the request is handed to AppActionActivity with origin code 2 and resumes in
        // permissionResult using mMenuFlag; otherwise the camera opens directly with flag.
        XXPermissions.with(mActivity)
            .permission(Permission.CAMERA)
            .request { _, all ->
                if (all) {
                    val action = Action()
                    val permissions = mutableListOf<String>()
                    //检测android 6.0权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkNeedPermission().apply { permissions.addAll(this) }.isNotEmpty()) {
                            action.action = AppActionActivity.ACTION_PERMISSION
                            action.permissions = permissions.toTypedArray()
                            action.fromIntention = 2
                            AppActionActivity.permissionListener = mPermissionListener
                            AppActionActivity.start(mActivity, action)
                            return@request
                        }
                    }
                    openCameraAction(flag)
                } else {
                    cancel()
                }
            }
    }

    /**
     * 打开相机处理相关权限
     */
    private fun openCameraAction(flag: Int) {
        // Camera and microphone are requested together. On denial the chooser cancels and a toast
        // asks for the missing permission.
        XXPermissions.with(mActivity)
            .permission(Permission.CAMERA, Permission.RECORD_AUDIO)
            .request { permissions, all ->
                if (all) openCamera(flag) else {
                    cancel()
                    if (permissions.contains(Permission.CAMERA)) {
                        ToastUtils.showToast(mActivity, "请先授权麦克风使用权限！")
                    } else ToastUtils.showToast(mActivity, "请先授权相机使用权限！")
                }
            }
    }

    /**
     * 打开相机
     *
     * @param flag  相机操作状态
     */
    private fun openCamera(flag: Int) {
        // The protocol camera returns one path, which is passed to onFilePicker as a one-item
        // list; its failure callback cancels.
        if (MiniApp.instance.protocol.useCustomCamera) {
            MiniApp.instance.protocol.openCamera(
                mActivity,
                flag,
                {
                    onFilePicker(listOf(it))
                },
                {
                    cancel()
                }
            )
        } else {
            // Camera mode from the mask: camera and recorder give all media, camera alone gives
            // image, and anything else stays video. Example: 16 gives video, 17 gives all, 1 gives
            // image.
            var type = SelectMimeType.TYPE_VIDEO
            if (flag and FLAG_CAMERA != 0 && flag and FLAG_RECORDER != 0) {
                type = SelectMimeType.ofAll()
            } else if (flag and FLAG_CAMERA != 0) {
                type = SelectMimeType.TYPE_IMAGE
            }
            PictureSelector.create(mActivity).openCamera(type)
                .setCameraInterceptListener(Extension.MeOnCameraInterceptListener())
                .setSandboxFileEngine(Extension.MeSandboxFileEngine())
                .isOriginalControl(true)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onCancel() {
                        cancel()
                    }

                    // A non-null list is converted by onGalleryPickResult; null cancels.
                    override fun onResult(result: ArrayList<LocalMedia?>?) {
                        log.e(result)
                        if (result != null) {
                            onGalleryPickResult(result)
                        } else {
                            cancel()
                        }
                    }
                })
        }
    }

    //**************************
    //* 自定义图片选择         *
    //**************************
    private fun showPictureGallery(mimeType: Int, imageNum: Int = 9) {
        // imageNum above 1 selects multiple mode, and the limit is clamped to at least 1 for both
        // images and videos. Files larger than MiniApp's upload size are filtered out of the
        // gallery.
        val selectionMode = if (imageNum > 1) SelectModeConfig.MULTIPLE else SelectModeConfig.SINGLE
        val selectNum = max(imageNum, 1)
        PictureSelector.create(mActivity).openGallery(mimeType)
            .fit(mActivity, selectionMode, false)
            .setMaxSelectNum(selectNum)
            .setMaxVideoSelectNum(selectNum)
            .setMinSelectNum(1)
            .setMinVideoSelectNum(1)
            .isPageStrategy(true) // 是否开启分页策略
            .setRecyclerAnimationMode(AnimationType.DEFAULT_ANIMATION)
            .isWithSelectVideoImage(true)
            .isMaxSelectEnabledMask(true)
            .isAutomaticTitleRecyclerTop(true)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .isOriginalControl(true) // 是否显示原图控制按钮
            .isDisplayCamera(false) // 是否显示拍照按钮
            .isPreviewZoomEffect(true) // 预览图片时是否增加图片预览的缩放效果
            .setCameraImageFormat(".png") // 拍照图片输出格式 .PNG or .JPEG
            .setFilterMaxFileSize(MiniApp.instance.fileUploadSize) // 过滤超过上传大小的文件
            .isPreviewAudio(true)
            .isPreviewVideo(true)
            .isPreviewImage(true) // 是否可预览图片
            .isGif(true) // 是否显示gif图片
            .isWebp(false) // 是否显示webp图片
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onCancel() {
                    cancel()
                }

                // Same handling as the camera result: a non-null list is converted, and null
                // cancels.
                override fun onResult(result: ArrayList<LocalMedia?>?) {
                    log.e(result)
                    if (result != null) {
                        onGalleryPickResult(result)
                    } else {
                        cancel()
                    }
                }
            })
    }

    private fun onGalleryAction(type: String, multiple: Boolean) {
        // Requests both storage permissions before chooseGallery; denial cancels.
        XXPermissions.with(mActivity)
            .permission(arrayOf(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE))
            .request { permissions, all ->
                if (all) {
                    chooseGallery(type, multiple)
                } else {
                    cancel()
                }
            }
    }

    private fun onGalleryPickResult(result: MutableList<LocalMedia?>?) {
        val uris = result.let {
            var uriArray:Array<Uri>? = null
            if (it != null) {
                val uriList: MutableList<Uri> = ArrayList(it.size)
                for (media in it) {
                    var uri = Uri.parse(media!!.path)
                    if (TextUtils.isEmpty(uri.scheme)) {
                        uri = Uri.parse("file://" + media.path)
                    }
                    uriList.add(uri)
                }
                uriArray = uriList.toTypedArray()
            }
            uriArray
        }
        if (mJsChannel){
            convertFileAndCallback(uris)
            return
        }
        // Single-Uri mode delivers the first Uri, or Uri.EMPTY when there is none.
        if (mIsAboveLollipop) {
            aboveLollipopCheckFilesAndCallback(uris, mCameraState)
        } else {
            if (mUriValueCallback == null) {
                cancel()
                return
            }
            if (mCameraState) {
                mUriValueCallback?.onReceiveValue(uris?.firstOrNull() ?: Uri.EMPTY)
            } else {
                mUriValueCallback?.onReceiveValue(uris?.firstOrNull() ?: Uri.EMPTY)
            }
        }
    }

    /**
     * 自定义各种回参，主要区分是否返回文件uri
     */
    class Builder(
        var mActivity: Activity
    ) {

        //Android 5.0以下
        var mUriValueCallback: ValueCallback<Uri>? = null

        //Android 5.0以上
        var mUriValueCallbacks: ValueCallback<Array<Uri>>? = null

        //是否是Android 5.0及以上
        var mIsAboveLollipop: Boolean = true

        //model
        var mFileChooserParams: WebChromeClient.FileChooserParams? = null

        /**
         * Default filter for the self-built document intent.
         */
        var mAcceptType: String = "*/*"

        //是否使用jschannel
        var mJsChannel: Boolean = false

        //jschannel回调
        var mJsChannelCallback: Handler.Callback? = null

        //webview
        var mWebView: WebView? = null

        fun setActivity(activity: Activity): Builder {
            mActivity = activity
            return this
        }

        /**
         * Switches to single-Uri mode and clears the other sinks. Among the three callback
         * setters, the last one called decides the mode.
         */
        fun setUriValueCallback(uriValueCallback: ValueCallback<Uri>?): Builder {
            this.mUriValueCallback = uriValueCallback
            this.mIsAboveLollipop = false
            this.mJsChannel = false
            this.mUriValueCallbacks = null
            return this
        }

        /**
         * Switches to Uri-array mode and clears the other sinks.
         */
        fun setUriValueCallbacks(uriValueCallbacks: ValueCallback<Array<Uri>>?): Builder {
            this.mUriValueCallbacks = uriValueCallbacks
            this.mIsAboveLollipop = true
            this.mUriValueCallback = null
            this.mJsChannel = false
            return this
        }

        fun setFileChooserParams(fileChooserParams: FileChooserParams?): Builder {
            this.mFileChooserParams = fileChooserParams
            return this
        }

        fun setAcceptType(acceptType: String): Builder {
            mAcceptType = acceptType
            return this
        }

        /**
         * Switches to JS channel mode; the callback is wrapped into a sender when the chooser is
         * built.
         */
        fun setJsChannelCallback(jsChannelCallback: Handler.Callback?): Builder {
            this.mJsChannelCallback = jsChannelCallback
            mJsChannel = true
            mUriValueCallback = null
            mUriValueCallbacks = null
            return this
        }

        fun setWebView(webView: WebView): Builder {
            this.mWebView = webView
            return this
        }

        /**
         * 构建AppFileChooser
         */
        fun build(): AppFileChooser {
            // The chooser copies the builder's fields at construction, so later setter calls do
            // not change an already built chooser.
            return AppFileChooser(this)
        }

    }

}
