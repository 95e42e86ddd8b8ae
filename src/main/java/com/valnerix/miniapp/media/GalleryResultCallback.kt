/*
 * Receives the gallery picker's outcome and passes it to the listener. A cancel or a null result
 * reports a cancel message. A non-null selection goes to VideoChooser.onGalleryPickResult on a new
 * single-thread executor, so listener.onSuccess runs off the caller's thread.
 */
package com.valnerix.miniapp.media

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.zzwx.log.log
import java.util.concurrent.Executors

class GalleryResultCallback(private val listener: VideoChooser.OnVideoTranscodeListener, private val chooser: VideoChooser, private val config: VideoChooser.Config) : OnResultCallbackListener<LocalMedia> {
    override fun onCancel() {
        listener.onCancel("选择文件失败！")
    }

    override fun onResult(result: ArrayList<LocalMedia>?) {
        log.e(result)
        if (result != null) {
            val executor = Executors.newSingleThreadExecutor()
            executor.submit {
                chooser.onGalleryPickResult(result, config.sizeMatcher, listener)
            }
            // Lets the thread end once the pick is answered.
            executor.shutdown()
        } else {
            listener.onCancel("没有选择！")
        }
    }
}
