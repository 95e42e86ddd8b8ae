/*
 * Opens a PictureSelector gallery configured from a Config and turns the chosen media into a JSON
 * array of url and mimeType entries for an OnVideoTranscodeListener. showPictureGallery registers
 * a GalleryResultCallback, which calls back into onGalleryPickResult on a worker thread.
 * ImageSizeMatcher computes downscaled sizes that keep the aspect ratio. upload queues images with
 * a matcher and videos without one in a MediaUploadQueue that reports to UploadQueueListener.
 */
package com.valnerix.miniapp.media

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.text.TextUtils
import android.util.Size
import com.linkedin.liblitr.VideoQueueTranscoder
import com.luck.picture.lib.animators.AnimationType
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.utils.Extension.fit
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

class VideoChooser(val activity: Activity) {

    private val mVideoQueueTranscoder: VideoQueueTranscoder by lazy { VideoQueueTranscoder(activity) }

    /**
     * max caps the selection and is raised to at least 1 by showPictureGallery. maxVideoDuration,
     * in seconds, sets both the pick and recording limits, and capture shows the camera entry.
     */
    data class Config(val max: Int = 9, val maxVideoDuration: Int, val capture: Boolean = false, val sizeMatcher: ImageSizeMatcher?)

    fun showPictureGallery(type: Int, config: Config, listener: OnVideoTranscodeListener) {
        /**
         * Zero or a negative max still allows one item, and anything above 1 switches to multiple
         * selection.
         */
        val max = max(config.max, 1)
        val selectionMode = if (max > 1) SelectModeConfig.MULTIPLE else SelectModeConfig.SINGLE
        PictureSelector.create(activity)
            .openGallery(type)
            .fit(activity, selectionMode, false)
            .setMaxSelectNum(max)
            .setMaxVideoSelectNum(max)
            .setMinSelectNum(0)
            .setMinVideoSelectNum(0)
            .isPageStrategy(true)
            .setRecyclerAnimationMode(AnimationType.DEFAULT_ANIMATION)
            .isWithSelectVideoImage(true)
            .isMaxSelectEnabledMask(true)
            .isAutomaticTitleRecyclerTop(true)
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .isOriginalControl(true)
            .isPreviewImage(true)
            .isPreviewVideo(true)
            .isDisplayCamera(config.capture)
            .setSelectMaxDurationSecond(config.maxVideoDuration)
            .setRecordVideoMaxSecond(config.maxVideoDuration)
            .setCameraImageFormat(".png")
            .setFilterMaxFileSize(MiniApp.instance.fileUploadSize)
            .isGif(true)
            .isWebp(false)
            .forResult(GalleryResultCallback(listener, this, config))
    }

    /**
     * getMatchSize returns null to mean keep the original size. Otherwise it returns a size within
     * the bounds that keeps the aspect ratio, rounded to whole pixels.
     */
    data class ImageSizeMatcher(val mode: Mode, val matchWidth: Int, val matchHeight: Int) {
        enum class Mode {
            ORIGINAL, CONTAIN_WIDTH, CONTAIN_HEIGHT, CONTAIN_SIZE
        }

        private fun getContainSize(origin: Size): Size? {
            // A bound below 10 px counts as unset, so no resizing happens.
            if (matchWidth < 10 || matchHeight < 10) {
                return null
            }
            if (origin.width <= matchWidth && origin.height <= matchHeight) {
                return null
            }
            // Scales to matchWidth first, and if the height still exceeds matchHeight, scales
            // again to fit it. For example, 4000x3000 into 1000x500 gives h=750>500, so the width
            // becomes 1000/750*500≈667, giving 667x500.
            if (origin.width > matchWidth) {
                val whbili = origin.height.toFloat() / origin.width
                val w = matchWidth
                val h = whbili * w
                return if (h > matchHeight) {
                    val newWidth = w / h * matchHeight
                    Size(newWidth.roundToInt(), matchHeight)
                } else {
                    Size(matchWidth, h.roundToInt())
                }
            } else {
                // Only the height is over its bound here, and shrinking to matchHeight can only
                // narrow the width, so it stays within matchWidth.
                val whbili = origin.width.toFloat() / origin.height
                val h = matchHeight
                val w = whbili * h
                return Size(w.roundToInt(), h)
            }
        }

        private fun getContainWidth(origin: Size): Size? {
            if (matchWidth < 10) {
                return null
            }
            // For example, 2000x1500 with matchWidth 800 becomes 800x600, while an image already
            // 800 or less wide returns null.
            if (origin.width <= matchWidth) {
                return null
            }
            val hbili = origin.height.toFloat() / origin.width
            val h = matchWidth * hbili
            return Size(matchWidth, h.roundToInt())
        }

        private fun getContainHeight(origin: Size): Size? {
            if (matchHeight < 10) {
                return null
            }
            // Only a height strictly below matchHeight returns null, so an image exactly
            // matchHeight tall yields its own size after rounding.
            if (origin.height < matchHeight) {
                return null
            }
            val wbili = origin.width.toFloat() / origin.height
            val w = wbili * matchHeight
            return Size(w.roundToInt(), matchHeight)
        }

        fun getMatchSize(origin: Size): Size? {
            return when (mode) {
                Mode.ORIGINAL -> null
                Mode.CONTAIN_WIDTH -> {
                    getContainWidth(origin)
                }
                Mode.CONTAIN_HEIGHT -> {
                    getContainHeight(origin)
                }
                Mode.CONTAIN_SIZE -> {
                    getContainSize(origin)
                }
            }
        }
    }

    interface OnVideoTranscodeListener {
        fun onSuccess(mediaInfo: String)
        fun onCancel(message: String)
    }

    /**
     * Runs on GalleryResultCallback's executor thread.
     */
    internal fun onGalleryPickResult(
        result: List<LocalMedia>,
        sizeMatcher: ImageSizeMatcher?,
        listener: OnVideoTranscodeListener
    ) {
        val jsonArray = JSONArray()
        result.forEach {
            var path = it.path
            var uri = Uri.parse(path)
            if (TextUtils.isEmpty(uri.scheme)) {
                uri = Uri.parse("file://" + it.path)
            }
            var obj = JSONObject()
            // Only the path component is stored; for example, a content URI loses its scheme and
            // authority.
            obj.put("url", uri.path)
            obj.put("mimeType", it.mimeType)
            jsonArray.put(obj)
        }
        listener.onSuccess(jsonArray.toString())
    }

    private fun upload(
        images: List<Uri>,
        videos: List<Uri>,
        progressDialog: ProgressHUD,
        sizeMatcher: ImageSizeMatcher,
        listener: OnVideoTranscodeListener
    ) {
        // 执行上传
        val uploadQueue = MediaUploadQueue()
        // Images are queued before videos, and only images carry the size matcher.
        images.forEach {
            uploadQueue.addMediaTask(activity, it, "image/*", sizeMatcher)
        }
        videos.forEach {
            uploadQueue.addMediaTask(activity, it, "video/*")
        }
        // The video list goes to the listener so those files can be deleted once the queue
        // completes.
        uploadQueue.enqueue(UploadQueueListener(progressDialog, this, listener, videos))
    }
}
