/*
 * Downloads a URL into a directory asynchronously with OkHttp and reports progress, success and
 * failure to an optional listener on the main thread. The file name comes from
 * Content-Disposition, or else from the URL with MD5 and MIME-based adjustments. Names that
 * resolve outside the directory fail. Bytes go to a temporary ".cache" file named by the MD5 of
 * the final name, which is renamed when the body ends. Callers share one instance through get().
 */
package com.valnerix.miniapp.utils

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadUtil {
    /**
     * One client, created on first download and reused by every call on this instance.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    fun download(
        url: String,
        saveDir: File, listener: OnDownloadListener?
    ) {
        /**
         * 异步下载
         */
        //创建一个Request
        val request = Request.Builder()
            .url(url)
            .build()
        // OkHttp runs callbacks on its own threads, so every listener call is posted through this
        // main-looper handler.
        val mainHandler = Handler(Looper.getMainLooper())
        //发送请求获取响应
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                //下载失败
                listener?.let {
                    mainHandler.post {
                        it.onDownloadFailed()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read buffer of 204800 bytes per chunk.
                val buf = ByteArray(204800)
                var len = 0
                var inputStream: InputStream? = null
                var fos: FileOutputStream? = null
                // 储存下载文件的目录
                val dir = isExistDir(saveDir)
                try {
                    // Passed unchanged to onDownloadSuccess, parameters included, with
                    // "binary/octet-stream" when the header is absent.
                    val mime = response.header("Content-Type") ?: "binary/octet-stream"
                    val filename = getFileName(response, url)
                    // The IOException is caught below, so a rejected name ends in
                    // onDownloadFailed.
                    if (!isInsideDir(dir, filename)) {
                        throw IOException("Invalid file name: $filename")
                    }
                    response.body!!.let { responseBody ->
                        val stream = responseBody.byteStream()
                        inputStream = stream
                        val total = responseBody.contentLength()

                        val tmpFile = File(dir, getCacheFileName(filename))
                        // Any stale temporary file and any existing target are deleted first, so
                        // the result holds only this response's bytes.
                        if (tmpFile.exists()) {
                            tmpFile.delete()
                        }
                        val file = File(dir, filename)
                        if (file.exists()) {
                            file.delete()
                        }
                        fos = FileOutputStream(tmpFile)
                        var sum: Long = 0
                        while (run { len = stream.read(buf);len } != -1) {
                            fos?.write(buf, 0, len)
                            sum += len.toLong()
                            // For example, 51200 of 204800 bytes gives 25. contentLength is -1
                            // when unknown, which makes the values negative.
                            val progress = (sum * 1.0f / total * 100).toInt()
                            listener?.let {
                                mainHandler.post {
                                    it.onDownloading(progress)
                                }
                            }
                        }
                        fos?.flush()
                        tmpFile.renameTo(file)
                        // 下载完成
                        listener?.let {
                            mainHandler.post {
                                it.onDownloadSuccess(file, mime)
                            }
                        }
                    }
                } catch (e: Exception) {
                    listener?.let {
                        mainHandler.post {
                            it.onDownloadFailed()
                        }
                    }
                } finally {
                    // Close errors are ignored so that both streams get a close attempt.
                    try {
                        inputStream?.close()
                        response.body?.close()
                    } catch (e: IOException) {
                    }
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                    }
                }
            }
        })
    }

    /**
     * For example, dir "/d" with "a/b" gives "/d/a/b", which is inside. "../e" gives "/e", which
     * is outside. An empty name gives "/d" itself, which is also rejected. The appended separator
     * stops "/dx" from passing as inside "/d".
     */
    private fun isInsideDir(dir: String, name: String): Boolean {
        val basePath = File(dir).canonicalPath
        val targetPath = File(dir, name).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Derived from the final name, so repeated downloads of one name reuse the same temporary
     * path.
     */
    fun getCacheFileName(name: String): String {
        return "${Extension.Digest.getMd5(name)}.cache"
    }

    fun getFileName(response: Response, url: String): String {
        val headerFileName = getHeaderFileName(response)
        // A missing or empty header name falls back to the URL.
        if (!TextUtils.isEmpty(headerFileName)) {
            return headerFileName!!
        }
        return getNameFromUrl(response, url)
    }

    fun getHeaderFileName(response: Response): String? {
        val dispositionHeader = response.header("Content-Disposition")
        if (dispositionHeader != null) {
            val split = "filename="
            // For example, 'attachment; filename="a%20b.pdf"; size=3' becomes a%20b.pdf and then
            // "a b.pdf". The search ignores case. URLDecoder also turns '+' into a space.
            val fileHeaderIndex = dispositionHeader.indexOf(split, ignoreCase = true)
            if (fileHeaderIndex >= 0) {
                // The value after "filename=", up to the next parameter and without its quotes, is
                // the name, URL-decoded.
                var filename = dispositionHeader.substring(fileHeaderIndex + split.length)
                    .substringBefore(';').trim().removeSurrounding("\"")
                filename = URLDecoder.decode(filename, Charsets.UTF_8.displayName())
                if (!TextUtils.isEmpty(filename)) {
                    return filename
                }
            }
        }
        return null
    }

    fun getNameFromUrl(response: Response, url: String): String {
        var name = url.substring(url.lastIndexOf("/") + 1)
        // Names over 60 characters become the MD5 of the whole URL, keeping the text from the last
        // dot onward.
        if (name.length > 60) {
            // 或者太长
            val pos = name.lastIndexOf(".")
            if (pos >= 0) {
                val subExt = name.substring(pos)
                return "${Extension.Digest.getMd5(url)}${subExt}"
            } else {
                return Extension.Digest.getMd5(url)
            }
        }
        var extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (!TextUtils.isEmpty(extension)) {
            // With the example above, the extension is "png" but the name ends in "?v=1", so the
            // result is MD5(url) + ".png".
            return if (name.endsWith(extension)) name else "${Extension.Digest.getMd5(url)}.${extension}"
        }
        val contentType = response.header("Content-Type")
        if (contentType != null) {
            val idx = contentType.indexOfFirst { it == ';' }
            // 去掉参数部分，没有参数时使用整个类型
            val mimeType = if (idx >= 0) contentType.substring(0, idx) else contentType
            extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
            if (!TextUtils.isEmpty(extension)) {
                return "$name.$extension"
            }
        }
        // Can be empty when the URL ends in "/". The directory check then rejects it.
        return name
    }

    fun isExistDir(saveDir: File): String {
        // 下载位置
        if (!saveDir.mkdirs()) {
            try {
                saveDir.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return saveDir.absolutePath
    }

    /**
     * download calls each of these on the main thread.
     */
    interface OnDownloadListener {
        /**
         * 下载成功
         */
        fun onDownloadSuccess(file: File, mime: String)

        /**
         * 下载进度
         * @param progress
         */
        fun onDownloading(progress: Int)

        /**
         * 下载失败
         */
        fun onDownloadFailed()
    }

    companion object {
        /**
         * The default synchronized lazy creates a single instance even under concurrent get()
         * calls.
         */
        private val downloadUtil by lazy {
            DownloadUtil()
        }

        fun get(): DownloadUtil {
            return downloadUtil
        }
    }
}
