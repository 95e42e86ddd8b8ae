/*
 * Small helpers shared by the mini-app module: MD5 digests as lower-case hex, a reflective check
 * of whether a lazy property has been built, a URL test, a short tap lock for views, and the
 * PictureSelector setup. fit wires the private Glide image engine and the sandbox copier into a
 * selection model. The camera listener sends each capture to the output URI the picker creates, so
 * the result comes back through the picker's own handling.
 */
package com.valnerix.miniapp.utils

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.engine.UriToFileTransformEngine
import com.luck.picture.lib.interfaces.OnCameraInterceptListener
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.MediaStoreUtils
import com.luck.picture.lib.utils.SandboxTransformUtils
import java.security.MessageDigest
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty0

object Extension {

    object Digest {
        /**
         * Each byte becomes two lower-case hex digits, negative bytes included: the bytes 0x0f and
         * -1 give "0fff".
         */
        fun getHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Gives 32 hex characters for any input, the empty array included.
         */
        fun getMd5(bytes: ByteArray): String = getHexString(MessageDigest.getInstance("MD5").digest(bytes))

        /**
         * Encoded as UTF-8, so the same text always gives the same hash whatever the device's
         * default charset.
         */
        fun getMd5(text: String): String = getMd5(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Whether a `by lazy` property, given as a bound reference, has built its value yet.
     */
    fun isLazyInitialized(property: KProperty0<*>): Boolean {
        // The reference must be bound, as in this::client; an unbound one has no owner, and the
        // field lookup fails.
        val owner = (property as CallableReference).boundReceiver
        // A by-lazy property keeps its Lazy in a field named after it with a $delegate suffix;
        // isAccessible lets a private field be read.
        val field = owner.javaClass.getDeclaredField("${property.name}\$delegate").apply { isAccessible = true }
        return (field.get(owner) as Lazy<*>).isInitialized()
    }

    fun isUrl(url: String): Boolean = URLUtil.isNetworkUrl(url)

    /**
     * Ignores further taps on this view for a short moment, so one action is not started twice.
     */
    fun View.safeClick() {
        isClickable = false
        // The view is re-enabled 500 ms later by a task posted on it, and taps in between are
        // dropped.
        postDelayed({ isClickable = true }, 500)
    }

    /**
     * The picker setup shared by the app's galleries: Glide thumbnails, sandbox copies of the
     * picks and the given selection mode.
     */
    fun PictureSelectionModel.fit(context: Context, selectionMode: Int, directReturn: Boolean): PictureSelectionModel =
        setImageEngine(GlideEngine)
            .setSandboxFileEngine(MeSandboxFileEngine())
            .setSelectionMode(selectionMode)
            .isDirectReturnSingle(directReturn)

    /**
     * Hands the capture to the system camera. The shot goes to the output PictureSelector names
     * (its cameraPath), so the picker's own result handling picks it up.
     */
    class MeOnCameraInterceptListener : OnCameraInterceptListener {
        override fun openCamera(fragment: Fragment, cameraMode: Int, requestCode: Int) {
            val config = SelectorProviders.getInstance().selectorConfig
            // Any mode other than video, such as all or image, is taken as a photo.
            val video = cameraMode == SelectMimeType.TYPE_VIDEO
            val output = if (video) MediaStoreUtils.createCameraOutVideoUri(fragment.requireContext(), config)
            else MediaStoreUtils.createCameraOutImageUri(fragment.requireContext(), config)
            val intent = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Copies a picked item into the app's sandbox so it can be read as a plain file.
     */
    class MeSandboxFileEngine : UriToFileTransformEngine {
        override fun onUriToFileAsyncTransform(
            context: Context, srcPath: String, mineType: String, call: OnKeyValueResultCallbackListener?
        ) {
            // The callback gets the source path as key and the path of the sandbox copy as value;
            // with no callback, the copy is skipped.
            call?.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType))
        }
    }

    private object GlideEngine : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
            // override resizes the image to the given bounds before it is shown.
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
        }

        override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
            // asBitmap loads only a still frame, so an animated cover does not play.
            Glide.with(context).asBitmap().load(url).centerCrop().into(imageView)
        }

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).centerCrop().into(imageView)
        }

        override fun pauseRequests(context: Context) {
            // Holds back loads for every view under this context until resumeRequests is called.
            Glide.with(context).pauseRequests()
        }

        override fun resumeRequests(context: Context) {
            Glide.with(context).resumeRequests()
        }
    }
}
