/*
 * Builds and sends WeChat share requests through the open SDK, and can also launch a mini program
 * or start WeChat login. A caller gets an instance from register, which registers the app ID. It
 * then chains setters that store the target scene, share type, text, URL, title, description,
 * image and mini-program fields, and finally calls share. share first resolves mImageUrl: an
 * http(s) address is downloaded through Glide and decoded, and doShare is then posted to the main
 * looper; otherwise doShare runs at once. doShare turns the stored fields into a WXMediaMessage
 * with a size-limited JPEG thumbnail, and sendMsg hands it to WeChat for the chosen scene.
 */
package com.braronix.weimao.component.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.braronix.weimao.component.Utils
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zzwx.log.log
import com.zzwx.utils.Utility
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The constructor is private, so instances come only from register. Fields are not cleared after
 * sending, so reusing an instance resends earlier values unless they are overwritten.
 */
class WXShare private constructor(private val mContext: Context) {
    /**
     * 分享到何处
     */
    private var shareTo = 0

    /**
     * 分享类型
     */
    private var shareType = -1

    /**
     * 链接
     */
    private var url: String = ""

    /**
     * 标题
     */
    private var title: String? = ""

    /**
     * 描述
     */
    private var description: String = ""

    /**
     * imageUrl
     */
    private var mImageUrl: String? = null

    /**
     * 图片
     */
    private var imageBitmap: Bitmap? = null

    /**
     * shareType为0时分享的文字
     */
    private var shareText: String = ""

    /**
     * 小程序原始 id
     */
    private var miniProgramId = ""

    /**
     * 小程序页面路径（真正的操作界面）
     */
    private var miniProgramPath = ""

    /**
     * 分享时，是否自动回收bitmap资源
     */
    private var recycleSourceBitmap = true
    /**
     * Used only to queue doShare after an image download; it is lazy, so no Handler is created
     * when no image URL is set.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    // 通过WXAPIFactory获取实例
    private val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, false)

    /**
     * Registration runs in the constructor, so every instance is registered before any sendReq
     * call.
     */
    init {
        // 把app_id注册到微信
        iwxapi.registerApp(WX_APP_ID)
        log.i(false, "[WXShare] WXKey: $WX_APP_ID")
    }

    /**
     * 分享后，是否自动回收资源
     */
    fun setAutoRecycleSourceBitmap(recycle: Boolean): WXShare {
        // When false, a bitmap the caller supplied survives doShare; doShare still recycles the
        // source whenever mImageUrl is set.
        recycleSourceBitmap = recycle
        return this
    }

    /**
     * 从哪里进行分享
     *
     * @param shareTo [SendMessageToWX.Req.WXSceneSession],[SendMessageToWX.Req.WXSceneTimeline],[SendMessageToWX.Req.WXSceneFavorite]
     */
    fun setWhere(shareTo: Int): WXShare {
        this.shareTo = shareTo
        return this
    }

    /**
     * 设置分享类型
     *
     * @param type 0:文字，1:图片，2:视频，3:音乐，4:网页，5:小程序
     */
    fun setType(type: Int): WXShare {
        // The default of -1 makes doShare throw. Values above 5 reach the else branch with an
        // empty transaction, which sendMsg rejects.
        this.shareType = type
        return this
    }

    /**
     * 填充分享url
     */
    fun addUrl(url: String): WXShare {
        this.url = url
        return this
    }

    /**
     * 填充分享标题
     */
    fun addTitle(title: String?): WXShare {
        this.title = title
        return this
    }

    /**
     * 填充分享描述
     */
    fun addDescription(description: String): WXShare {
        this.description = description
        return this
    }

    /**
     * 填充图片链接
     */
    fun addImage(imageUrl: String): WXShare {
        // An empty string is ignored and any earlier URL is kept. A non-empty string that is not
        // http(s) makes share skip the download.
        if (!TextUtils.isEmpty(imageUrl)) {
            mImageUrl = imageUrl
        }
        return this
    }

    /**
     * 填充图片资源
     */
    fun addImage(imageResource: Int): WXShare {
        // Decodes the full-size resource immediately, then stores it as addImage(Bitmap) does.
        return addImage(BitmapFactory.decodeResource(mContext.resources, imageResource))
    }

    /**
     * 填充图片 bitmap
     */
    fun addImage(imageBitmap: Bitmap): WXShare {
        // Replaces any earlier bitmap; share also calls this with a downloaded image.
        this.imageBitmap = imageBitmap
        return this
    }

    /**
     * 添加分享文字内容
     */
    fun addShareText(shareText: String): WXShare {
        this.shareText = shareText
        return this
    }

    /**
     * 添加小程序原始 Id
     */
    fun addMiniProgramId(miniProgramId: String): WXShare {
        this.miniProgramId = miniProgramId
        return this
    }

    /**
     * 添加小程序页面路径（真正的操作界面）
     */
    fun addMiniProgramPath(miniProgramPath: String): WXShare {
        this.miniProgramPath = miniProgramPath
        return this
    }

    /**
     * 分享执行
     */
    fun share() {
        // Copied to a local so the nullable var can be smart-cast.
        val url = mImageUrl
        if (url == null) {
            doShare()
            return
        }
        // A non-URL image string is not downloaded, and doShare uses whatever imageBitmap already
        // holds.
        if (Utils.isUrl(url)) {
            downloadBitmap(url) {
                // On a failed download the previous bitmap, possibly null, stays in place; for
                // type 1 a null bitmap then makes doShare throw.
                if (it != null) addImage(it)
                // doShare is queued on the main looper rather than called inside the callback, so
                // any IllegalArgumentException it throws surfaces there, not to the caller of
                // share.
                mHandler.post {
                    doShare()
                }
            }
        } else {
            doShare()
        }
    }

    /**
     * Maps shareType to a media object and a starting thumbnail box, shrinks imageBitmap into
     * thumbData, then sends.
     */
    private fun doShare() {
        //初始化一个WXMediaMessage对象，填充标题、描述
        val msg = WXMediaMessage()
        var transactionType: String
        if (shareType < 0) throw IllegalArgumentException("you should set share type first.")
        // TextUtils.isEmpty also covers a null title, so an empty or null value leaves the message
        // field unset.
        if (!TextUtils.isEmpty(title)) msg.title = title
        if (!TextUtils.isEmpty(description)) msg.description = description
        // Each branch assigns this exactly once, which lets it be a val.
        val realThumbSize: Int
        when (shareType) {
            0 -> {
                realThumbSize = THUMB_SIZE_SMALL
                transactionType = "text"
                val textObj = WXTextObject()
                textObj.text = shareText
                msg.mediaObject = textObj
            }
            1 -> {
                realThumbSize = THUMB_SIZE_SMALL
                transactionType = "img"
                // Type 1 needs a bitmap, either set directly or downloaded in share.
                val bitmap = imageBitmap ?: throw IllegalArgumentException("bitmap is null.")
                msg.mediaObject = WXImageObject(bitmap)
            }
            2 -> {
                realThumbSize = THUMB_SIZE_SMALL
                transactionType = "video"
                val video = WXVideoObject()
                // Types 2–4 use the url field from addUrl, not the image URL, and do not check it
                // for emptiness.
                video.videoUrl = url
                msg.mediaObject = video
            }
            3 -> {
                realThumbSize = THUMB_SIZE_SMALL
                transactionType = "music"
                val music = WXMusicObject()
                music.musicUrl = url
                msg.mediaObject = music
            }
            4 -> {
                realThumbSize = THUMB_SIZE_SMALL
                transactionType = "webpage"
                val webpage = WXWebpageObject()
                webpage.webpageUrl = url
                msg.mediaObject = webpage
            }
            5 -> {
                // Type 5 needs all three fields; the url is the page older WeChat clients open
                // instead.
                if (miniProgramId.isEmpty()) throw IllegalArgumentException("miniProgramId is empty.")
                if (miniProgramPath.isEmpty()) throw IllegalArgumentException("miniProgramPath is empty.")
                if (url.isEmpty()) throw IllegalArgumentException("the url for lower WeChat to open is empty.")
                val miniProgramObject = WXMiniProgramObject()
                miniProgramObject.webpageUrl = url //兼容低版本的网页链接
                miniProgramObject.userName = miniProgramId // 小程序原始id
                miniProgramObject.path = miniProgramPath //小程序页面路径（真正的操作界面）
                msg.mediaObject = miniProgramObject
                // Mini programs reuse the "webpage" transaction prefix and start from the larger
                // 300 box.
                transactionType = "webpage"
                realThumbSize = THUMB_SIZE
            }
            else -> {
                // No media object is set; the empty transaction makes sendMsg throw, but only if
                // WeChat is installed.
                realThumbSize = THUMB_SIZE
                transactionType = ""
            }
        }
        // A thumbnail is built for any type, text included, whenever a bitmap is present.
        imageBitmap?.let {
            // The byte limit is 32 KB for types 0–4 and 124 KB for mini programs.
            var thumbMaxBytes = 32 * 1024
            var bytes: ByteArray?
            if (shareType == 5) {
                thumbMaxBytes = 124 * 1024
            }
            var realSize = realThumbSize
            // Each pass scales into a realSize box, JPEG-encodes at quality 80, then shrinks the
            // box by 20 until the bytes fit. Example: type 1 tries 80, 60, 40…; type 5 tries 300,
            // 280, 260….
            do {
                val dimension = Utility.getImageHeight(it.width, it.height, realSize, realSize)
                val thumbBmp = Bitmap.createScaledBitmap(it, dimension.width, dimension.height, true)
                bytes = bitmapToByteArray(thumbBmp)
                // Only the encoded bytes are kept, so each scaled copy is freed right away.
                thumbBmp.recycle()
                realSize -= 20
            } while (bytes!!.size > thumbMaxBytes)
            msg.thumbData = bytes
            // Any image URL forces recycling, whether or not it was downloaded; a bitmap passed in
            // directly is recycled only when recycleSourceBitmap is true.
            if (mImageUrl != null || recycleSourceBitmap) {
                //回收源bitmap
                it.recycle()
            }
        }
        sendMsg(msg, transactionType)
    }

    /**
     * 将bitmap压缩为JPEG字节数组
     */
    private fun bitmapToByteArray(src: Bitmap, quality: Int = 80): ByteArray? {
        // Returns null if compression throws; the stream is closed in finally either way.
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        return try {
            byteArrayOutputStream = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            log.e(e.message)
            null
        } finally {
            try {
                byteArrayOutputStream?.close()
            } catch (ioException: IOException) {
                log.e(ioException.message)
            }
        }
    }

    /**
     * 小程序
     */
    fun openMiniProgram() {
        // Reads the fields set by addMiniProgramId and addMiniProgramPath, needs no share type,
        // and always targets the release build (type 0).
        val req = WXLaunchMiniProgram.Req()
        req.userName = miniProgramId // 小程序原始id
        req.path = miniProgramPath
        req.miniprogramType = 0 // 正式版
        iwxapi.sendReq(req)
    }

    /**
     * 发送消息
     *
     * @param mediaMessage 消息体
     * @param transaction  标识
     */
    private fun sendMsg(mediaMessage: WXMediaMessage, transaction: String) {
        // The install check comes first, so without WeChat the user only sees a toast and no
        // exception is thrown.
        if (!iwxapi.isWXAppInstalled) {
            Toast.makeText(mContext, "您还未安装微信客户端，请先安装.", Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(transaction)) throw IllegalArgumentException("you should set share type first.")
        val req = SendMessageToWX.Req()
        // The type prefix plus the current millis (e.g. "img" + millis) tags the request, so each
        // send gets its own transaction ID.
        req.transaction = buildTransaction(transaction)
        //用于构建分享内容
        req.message = mediaMessage
        //分享到朋友圈或者是朋友,WXSceneSession,WXSceneTimeline,WXSceneFavorite
        req.scene = shareTo
        // 向微信发送请求
        iwxapi.sendReq(req)
    }

    /**
     * A null type yields the bare millis string.
     */
    private fun buildTransaction(type: String?): String {
        val currentTimeMillis = System.currentTimeMillis()
        return type?.plus(currentTimeMillis) ?: currentTimeMillis.toString()
    }

    /**
     * Glide fetches into a cached file, and the file is decoded at full size. Both an undecodable
     * file and a load failure pass null to the callback.
     */
    private fun downloadBitmap(url: String, callback: (Bitmap?) -> Unit) {
        Glide.with(mContext).asFile().load(url).into(object : SimpleTarget<File>() {
            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                val bitmap = BitmapFactory.decodeFile(resource.absolutePath)
                callback(bitmap)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                log.e(true, "【${javaClass.simpleName}】[WXShare] 图片下载失败！！$url")
                callback(null)
            }
        })
    }

    /**
     * Uses blocking network I/O, so it cannot run on the main thread. An unknown content length
     * (-1) makes the BufferedInputStream constructor throw, which is caught and yields null.
     */
    private fun getBitmap(url: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val imageUrl = URL(url)
            val connection = imageUrl.openConnection()
            val httpConnection = connection as HttpURLConnection
            val contentLength = httpConnection.contentLength
            httpConnection.connect()
            val inputStream = httpConnection.inputStream
            val bufferedStream = BufferedInputStream(inputStream, contentLength)
            bitmap = BitmapFactory.decodeStream(bufferedStream)
            bufferedStream.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * 微信登录
     */
    fun authLogin() {
        // Asks for the snsapi_userinfo scope; WeChat returns the state value with the
        // authorization response so the receiver can match it.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "weimao_app"
        iwxapi.sendReq(req)
    }

    companion object {
        /**
         * Starting box for mini-program thumbnails; THUMB_SIZE_SMALL is the starting box for every
         * other type.
         */
        private const val THUMB_SIZE = 300
        private const val THUMB_SIZE_SMALL = 80
        private const val WX_APP_ID = "YOUR_WX_APP_ID"

        @JvmStatic
        fun register(context: Context): WXShare {
            return WXShare(context)
        }
    }
}
