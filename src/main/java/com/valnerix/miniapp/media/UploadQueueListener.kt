/*
 * Shows the progress of a media upload queue in a ProgressHUD and then reports the result. Start,
 * task and progress events update the HUD with an overall fraction and a per-task fraction.
 * onQueueComplete builds a JSON array from the completed tasks, dismisses the HUD, shows a success
 * toast, passes the JSON string to the listener and then deletes the local video files.
 */
package com.valnerix.miniapp.media

import android.net.Uri
import android.widget.Toast
import androidx.core.net.toFile
import com.sdsmdg.tastytoast.TastyToast
import com.zzwx.log.log
import org.json.JSONArray

class UploadQueueListener(private val progressDialog: ProgressHUD, private val chooser: VideoChooser, private val listener: VideoChooser.OnVideoTranscodeListener, private val videos: List<Uri>) : OnMediaQueueListener {

    override fun onProgress(progress: Float, currentIndex: Int, total: Int) {
        log.e(false, "【VideoChooser】进度 $progress, current = $currentIndex, total = $total")
        // The overall fraction counts the current task as begun, so index 0 of 4 gives 0.25, while
        // progress is the current task's own fraction.
        progressDialog.updateProgressHUD((currentIndex + 1) / total.toFloat(), progress, "正在上传中（${currentIndex + 1}/$total）")
    }

    override fun onQueueComplete(
        completion: List<MediaTaskInfo>,
        incomplete: List<MediaTaskInfo>
    ) {
        val jsonArray = JSONArray()
        // Incomplete tasks appear only as a count in the log and are never sent to the listener.
        completion.forEach {
            jsonArray.put(it.build())
        }
        log.w(false, "【VideoChooser】上传完成！completion: ${completion.size}, incomplete: ${incomplete.size}, build: $jsonArray")
        progressDialog.dismissProgressHUD()
        TastyToast.makeText(chooser.activity, "完成！", Toast.LENGTH_SHORT, TastyToast.SUCCESS).show()
        listener.onSuccess(jsonArray.toString())
        // Deletion runs after onSuccess. toFile throws for any Uri whose scheme isn't file, and
        // each failure is swallowed so the remaining files are still tried.
        videos.forEach {
            try {
                it.toFile().delete()
            } catch (e: Exception) {
            }
        }
    }

    override fun onQueueStart() {
        log.w(false, "【VideoChooser】准备上传！")
        progressDialog.updateProgressHUD(0f, 0f, "准备上传！")
    }

    override fun onTaskFinish(task: MediaTaskInfo, index: Int, total: Int) {
        log.w(false, "【VideoChooser】任务完成！$task")
        progressDialog.updateProgressHUD((index + 1) / total.toFloat(), 1f, "正在处理")
    }

    override fun onTaskStart(task: MediaTaskInfo, index: Int, total: Int) {
        log.w(false, "【VideoChooser】任务开始！$task")
        progressDialog.updateProgressHUD((index + 1) / total.toFloat(), 0f, "正在上传中")
    }
}
