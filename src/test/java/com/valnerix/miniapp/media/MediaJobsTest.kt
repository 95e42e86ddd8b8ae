/*
 * Robolectric tests for the mini-app page's media work: the file chooser behind a file input, the
 * bridge commands for download, saving to the gallery and opening the gallery, download file
 * naming, and the upload queue. Each test opens a MiniAppActivity with a WebView. Page calls go
 * through the jsNative bridge object, and the answers are read back from the last javascript: URL
 * the WebView loaded. A fake MediaStore provider backs every content Uri with a file in the cache,
 * and a local HttpServer serves download bodies. The helpers idle the main looper and poll,
 * because results are posted back to the main thread.
 */
package com.valnerix.miniapp.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import com.sun.net.httpserver.HttpServer
import com.valnerix.miniapp.MiniAppActivity
import com.valnerix.miniapp.R
import com.valnerix.miniapp.bridge.JavaScriptBridge
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.utils.DownloadUtil
import com.valnerix.miniapp.utils.Extension.Digest.getMd5
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject.quote
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    /**
     * Set up fresh in openPage before each test.
     */
    private lateinit var activity: MiniAppActivity
    private lateinit var webView: WebView
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Only the download test starts a server, and stopServer stops it when one is set.
     */
    private var server: HttpServer? = null

    /** The device's MediaStore: rows of values, each with a file behind it that its streams read and write. */
    class FakeMediaStore : ContentProvider() {
        /**
         * Keyed by the row id that insert appends to the Uri.
         */
        private val rows = mutableMapOf<Long, ContentValues>()
        /**
         * The row id is the last path segment; a Uri without a numeric one gives null, which
         * matches no row.
         */
        private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()
        /**
         * Each row's bytes live in cacheDir/media-store/<id>, and the streams and the DATA and
         * SIZE columns all use that file.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "media-store/${id(uri)}")
        override fun onCreate() = true
        /**
         * The mime type comes from the row's stored MIME_TYPE, and is null for unknown rows.
         */
        override fun getType(uri: Uri) = rows[id(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).orEmpty()
            // A display name of full.png makes insert refuse the row, so saveToGallery has to
            // report the missing Uri.
            if (name == "full.png") return null
            // Ids are the row count plus one, so the first inserted row gets id 1 and the second
            // gets id 2.
            val item = ContentUris.withAppendedId(uri, rows.size + 1L)
            rows[rows.size + 1L] = ContentValues(values)
            val file = file(item).apply { parentFile!!.mkdirs(); createNewFile() }
            // Registers stream suppliers on Robolectric's shadow resolver, so openInputStream and
            // openOutputStream on this Uri reach the backing file.
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { file.inputStream() }
            // Copying a file named large.* runs out of space.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { if (name.startsWith("large.")) NoSpace() else file.outputStream() }
            return item
        }
        /**
         * Merges the new values into the row and reports one changed row, or zero for an unknown
         * id.
         */
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) =
            rows[id(uri)]?.let { it.putAll(values); 1 } ?: 0
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = if (rows.remove(id(uri)) != null) 1 else 0
        /**
         * Returns a single-row cursor for a known id and null otherwise; without a projection,
         * only DATA is returned.
         */
        override fun query(uri: Uri, projection: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            rows[id(uri)]?.let { row ->
                val columns = projection ?: arrayOf(MediaStore.MediaColumns.DATA)
                MatrixCursor(columns).apply {
                    addRow(columns.map {
                        // DATA and SIZE are computed from the backing file, so SIZE shows what was
                        // actually written; any other column comes from the stored values.
                        when (it) { MediaStore.MediaColumns.DATA -> file(uri).path; MediaStore.MediaColumns.SIZE -> file(uri).length(); else -> row.get(it) }
                    })
                }
            }
    }

    /**
     * Every write fails the way a full disk would, which drives the copy's failure path.
     */
    class NoSpace : OutputStream() {
        override fun write(b: Int) = throw IOException("No space left on device")
    }

    @Before
    fun openPage() {
        // Registers the fake under the MediaStore authority, so every MediaStore Uri in these
        // tests reaches it.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // PictureSelector ignores a call within 600 ms of uptime after the last one; Robolectric's clock starts at 100 ms.
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", -1000L)
        // The activity gets the extras it reads: a default config, a title, a page URL and
        // isHomePage set to false.
        val intent = Intent(RuntimeEnvironment.getApplication(), MiniAppActivity::class.java)
            .putExtra("config", MiniAppWebConfig.getMiniAppConfig(null))
            .putExtra("title", "app").putExtra("url", "https://app.service.example/index.html")
            .putExtra("isHomePage", false)
        activity = Robolectric.buildActivity(MiniAppActivity::class.java, intent).setup().get()
        // The WebView's shadow holds the chrome client, the bridge object and the last loaded URL
        // that the helpers read.
        webView = activity.findViewById(R.id.webView)
        // Lets work posted during setup finish before the test starts.
        main.idle()
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * Idles the main looper and checks the condition up to 250 times with 20 ms pauses, about 5
     * seconds; on timeout it returns quietly and leaves the next assertion to fail.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 250) {
            main.idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Writes a black PNG of the given size into cacheDir using the JVM's ImageIO.
     */
    private fun png(name: String, width: Int, height: Int) =
        File(activity.cacheDir, name).also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Queries one row for the named columns and returns them as strings in the same order; use
     * closes the cursor.
     */
    private fun row(uri: Uri, vararg columns: String) = activity.contentResolver.query(uri, arrayOf(*columns), null, null, null)!!
        .use { c -> c.moveToFirst(); columns.indices.map { c.getString(it) } }

    // ---- the page's part ----

    private fun params(vararg accept: String, capture: Boolean = false, multiple: Boolean = false) = object : FileChooserParams() {
        // MODE_OPEN_MULTIPLE lets the chooser return several Uris in one answer.
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /** An <input type=file>: the WebView hands it to the chrome client; returns what reaches the page's callback. */
    private fun fileInput(params: FileChooserParams): MutableList<List<Uri>?> {
        // Each callback call appends one entry: a list of Uris, or null when the user cancels.
        val received = mutableListOf<List<Uri>?>()
        // A new picker call a second later, as a user would make it.
        main.idleFor(Duration.ofSeconds(1))
        // Calls the chrome client directly, as the WebView would, and the callback turns the Uri
        // array into a list.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { received.add(it?.toList()) }, params)
        main.idle()
        return received
    }

    /**
     * Finds the options list in the latest bottom sheet by its view id.
     */
    private fun sheet() = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(4097)!!

    /**
     * Collects the text of every TextView in the options list, in view order.
     */
    private fun sheetTitles() = sheet().all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Flattens a view and all of its descendants depth first, with each parent before its
     * children.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Calls the bridge the way the page's script does. */
    private fun call(command: String, params: String, id: String) =
        (shadowOf(webView).getJavascriptInterface("jsNative") as JavaScriptBridge).call(command, params, id)

    /** What the app evaluates in the page for callback [id]. */
    private fun answer(id: String): String {
        // The app answers by loading a javascript: URL into the WebView; waiting for ("id" in that
        // URL matches this callback, and the rest reads like callbackSuccess("1", "...").
        waitFor { shadowOf(webView).lastLoadedUrl.contains("(\"$id\"") }
        return shadowOf(webView).lastLoadedUrl.removePrefix("javascript:window.mingle.")
    }

    /**
     * Calls the bridge and then waits for that id's answer; the call's own return value is
     * dropped.
     */
    private fun bridge(command: String, params: String, id: String) = call(command, params, id).let { answer(id) }

    /** The data of an answer, a JS string literal. */
    private fun data(answer: String) = JSONTokener(answer.substringAfter(", ").removeSuffix(")")).nextValue() as String

    // ---- file input ----

    @Test
    fun j23FileInputRunsSheetFilePickerCameraAndCancel() {
        // Accepting images and PDFs with multiple selection gives a sheet with three options.
        val picked = fileInput(params("image/*", "application/pdf", multiple = true))
        assertEquals(listOf("拍照", "相册", "文件"), sheetTitles())
        // The third option starts the system document picker for a result.
        sheet().getChildAt(2).performClick()
        main.idle()
        // The system document picker answers with two documents the device holds.
        val files = listOf("a.pdf" to "A", "b.pdf" to "B").map { (name, text) ->
            activity.contentResolver.insert(MediaStore.Files.getContentUri("external"),
                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })!!
                .also { uri -> activity.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) } }
        }
        // The started picker intent gets its result with both Uris in ClipData, the form a
        // multiple pick uses.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        })
        waitFor { picked.isNotEmpty() }
        // The page gets one answer with two Uris whose paths read as files named after the
        // documents, so the picks reach the page as local files with their names kept.
        assertEquals(listOf("a.pdf" to "A", "b.pdf" to "B"), picked.single()!!.map { File(it.path!!).run { name to readText() } })
        // the gallery of a multiple input takes up to nine
        fileInput(params("image/*", multiple = true))
        // The second sheet option opens the gallery, and its picker config holds the limit.
        sheet().getChildAt(1).performClick()
        main.idle()
        assertEquals(9, SelectorProviders.getInstance().selectorConfig.maxSelectNum)

        // Capture of an image goes straight to the system camera, which writes its shot to the given output.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val shot = fileInput(params("image/*", capture = true))
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Plays the camera by writing a 40 by 20 PNG to the EXTRA_OUTPUT Uri the app supplied.
        activity.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitFor { shot.isNotEmpty() }
        // The page gets that shot back: its single Uri opens as an image 40 pixels wide.
        assertEquals(40, activity.contentResolver.openInputStream(shot.single()!!.single())!!.use { ImageIO.read(it).width })

        // Images and video without capture give a two-option sheet with no file entry.
        val cancelled = fileInput(params("image/*", "video/*"))
        assertEquals(listOf("拍摄", "相册"), sheetTitles())
        // Cancelling the sheet must still answer the page, with null, or the WebView would not
        // offer the file input again.
        ShadowDialog.getLatestDialog().cancel()
        main.idle()
        assertEquals(listOf(null), cancelled)
    }

    @Test
    fun acceptTypesWithoutSheetRunTheDirectAction() {
        // Permissions are granted up front, so capture goes straight to the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        fileInput(params("video/*", capture = true))
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Accepting audio only starts the gallery picker activity directly, in audio mode.
        fileInput(params("audio/*"))
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(SelectMimeType.TYPE_AUDIO, SelectorProviders.getInstance().selectorConfig.chooseMode)

        // With no accept types, the document picker is used, carried in the started intent's
        // EXTRA_INTENT.
        fileInput(params())
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    // ---- download and save ----

    @Test
    fun j24DownloadAndSaveToGalleryStoreIntoMediaStore() {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val name = exchange.requestURI.path.substringAfterLast('/')
                // The evil path sends a Content-Disposition name that climbs out of the folder;
                // the download must fail and write nothing into cacheDir.
                if (name == "evil") exchange.responseHeaders.add("Content-Disposition", "attachment; filename=../../evil.txt")
                exchange.responseHeaders.add("Content-Type", if (name.endsWith(".png")) "image/png" else "application/pdf")
                // Each body is "bytes of " plus the last path segment, so every stored file can be
                // matched to its request.
                val body = ("bytes of $name").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server!!.address.port}"

        // Bridge params are a JSON string literal, hence the escaped quotes.
        val download = bridge("download", "\"$base/files/report.pdf\"", "1")
        // data takes the text after the first comma and space, drops the closing parenthesis and
        // unquotes it as a JSON string; here that is the content Uri of the stored download.
        val file = Uri.parse(data(download))
        assertEquals("callbackSuccess(\"1\", ${quote(file.toString())})", download)
        assertEquals("bytes of report.pdf", activity.contentResolver.openInputStream(file)!!.use { it.reader().readText() })
        val app = activity.applicationInfo.loadLabel(activity.packageManager)
        // The row sits under Download/<app label>, and IS_PENDING is back to 0 once the copy has
        // finished.
        assertEquals(listOf("report.pdf", "Download/$app", "0"), row(file, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING))
        // The progress dialog is closed by the time the answer arrives, with its bar left at 100.
        val hud = ShadowDialog.getLatestDialog()
        assertFalse(hud.isShowing)
        assertEquals(listOf(100), hud.window!!.decorView.all().filterIsInstance<ProgressBar>().map { it.progress })

        val photo = bridge("saveToGallery", "\"$base/img/photo.png\"", "2")
        val image = Uri.parse(data(photo))
        // Images go into the image collection of the primary external volume, with the row id
        // after the last slash.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString(), image.toString().substringBeforeLast('/'))
        assertEquals(listOf("photo.png", "image/png", "Pictures/$app"), row(image, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH))

        // A store that refuses the row.
        assertEquals("callbackError(\"5\", ${quote("""{"code":-4,"error":"uri is null"}""")})", bridge("saveToGallery", "\"$base/img/full.png\"", "5"))
        // The escaping Content-Disposition name gives error -1.
        assertEquals("callbackError(\"3\", ${quote("""{"code":-1,"error":"文件下载失败！"}""")})", bridge("download", "\"$base/evil\"", "3"))
        assertFalse(File(activity.cacheDir, "evil.txt").exists())
        // A value that is not an http URL fails with -3.
        assertEquals("callbackError(\"4\", ${quote("""{"code":-3,"error":"URL参数错误！"}""")})", bridge("saveToGallery", "\"photo.png\"", "4"))

        // The copy runs out of space: no Uri of the removed row; the downloaded file stays, and download answers with it.
        val kept = Uri.parse(data(bridge("download", "\"$base/files/large.pdf\"", "6")))
        // The answer here is a file Uri, read through its path rather than through the resolver.
        assertEquals("bytes of large.pdf", File(kept.path!!).readText())
        // For saveToGallery the same out-of-space failure gives -4, and the downloaded file stays
        // in externalCacheDir/files under its own name.
        for ((name, id) in listOf("large.png" to "7", "large.mp4" to "8")) {
            assertEquals("callbackError(\"$id\", ${quote("""{"code":-4,"error":"uri is null"}""")})", bridge("saveToGallery", "\"$base/img/$name\"", id))
            assertEquals("bytes of $name", File(activity.externalCacheDir, "files/$name").readText())
        }
    }

    @Test
    fun downloadNamesComeFromTheHeaderOrTheUrl() {
        // Builds a bare 200 response for the URL with the given headers and asks DownloadUtil
        // which file name it would use.
        fun name(url: String, vararg headers: Pair<String, String>) = DownloadUtil.get().getFileName(Response.Builder()
            .request(Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .apply { headers.forEach { header(it.first, it.second) } }.build(), url)

        // A percent-encoded filename in Content-Disposition is decoded and used as the name.
        assertEquals("报告.pdf", name("http://h/d/x.bin", "Content-Disposition" to "attachment; filename=%E6%8A%A5%E5%91%8A.pdf"))
        assertEquals("report.pdf", name("http://h/d/report.pdf"))
        // A last segment of 61 characters plus .zip is not kept, so the name becomes the MD5 of
        // the whole URL with the extension.
        val long = "http://h/d/" + "n".repeat(61) + ".zip"
        assertEquals(getMd5(long) + ".zip", name(long))
        // A query string after the name also gives the MD5 form, keeping .png.
        assertEquals(getMd5("http://h/d/pic.png?v=2") + ".png", name("http://h/d/pic.png?v=2"))
        // When the URL has no extension, the Content-Type subtype supplies one, with its
        // parameters dropped.
        assertEquals("data.png", name("http://h/d/data", "Content-Type" to "image/png; q=1"))
        assertEquals("data", name("http://h/d/data"))
        // Quotes around the filename are stripped, and parameters after it are ignored.
        assertEquals("report.pdf", name("http://h/d/x.bin", "Content-Disposition" to "attachment; filename=\"report.pdf\"; size=9"))
    }

    // ---- gallery pick ----

    @Test
    fun j25OpenGalleryAnswersEachPickWithUrlAndMimeType() {
        // A 640 by 480 PNG and 64 zero bytes named as an MP4 serve as the two picked files.
        val image = png("pic.png", 640, 480)
        val video = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Accepts images and video, up to three picks, with a 15 second video limit and images
        // fitted within 320 by 320.
        val gallery = """{"mimeType":"image/*,video/*","max":3,"maxDuration":15,"imageStrategy":{"width":320,"height":320,"scaleMode":"contain_size"}}"""
        call("openGallery", gallery, "5")
        main.idle()
        assertEquals(PictureSelectorSupporterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val picker = SelectorProviders.getInstance().selectorConfig
        // Both mime types map to the all-media mode, and max becomes maxSelectNum.
        assertEquals(listOf(SelectMimeType.ofAll(), 3), listOf(picker.chooseMode, picker.maxSelectNum))
        // Calls the result listener the gallery activity would call, with one image and one video.
        picker.onResultCallListener.onResult(arrayListOf(LocalMedia.generateLocalMedia(image.path, "image/png"),
            LocalMedia.generateLocalMedia(video.path, "video/mp4")))
        val picked = answer("5")
        assertTrue(picked.startsWith("callbackSuccess("))
        val picks = JSONArray(data(picked))
        // Each pick answers with its path as url and its mime type; the image url is the original
        // path despite the imageStrategy.
        assertEquals(listOf(image.path to "image/png", video.path to "video/mp4"),
            (0 until picks.length()).map { picks.getJSONObject(it).run { getString("url") to getString("mimeType") } })

        // A second past the last call, so the picker's repeat-call guard lets the next call
        // through.
        main.idleFor(Duration.ofSeconds(1))
        call("openGallery", gallery, "6")
        main.idle()
        // Cancelling the gallery answers the page with error -1.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onCancel()
        assertEquals("callbackError(\"6\", ${quote("""{"code":-1,"error":"选择文件失败！"}""")})", answer("6"))
    }

    // upload() is left unjoined (no uploader), so its tasks and queue run here directly.
    @Test
    fun j25UploadQueueGoesOnPastAFailingTaskAndCountsOnlyUploadedImages() {
        // A picked image written into the fake MediaStore and read through its content Uri.
        val bytes = png("big.png", 640, 480).readBytes()
        val picked = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        activity.contentResolver.openOutputStream(picked)!!.use { it.write(bytes) }
        // The resize target: fit within 320 by 320.
        val matcher = VideoChooser.ImageSizeMatcher(VideoChooser.ImageSizeMatcher.Mode.CONTAIN_SIZE, 320, 320)
        val resized = ImageTaskInfo(activity, picked, matcher)
        // build reports fileSize as the original bytes in megabytes, bytes / 1024 / 1024, compared
        // exactly.
        assertEquals(bytes.size / 1024.0 / 1024.0, resized.build().getDouble("fileSize"), 0.0)
        // A picked file that is gone by the time it is read.
        val gone = png("gone.png", 640, 480)
        // The file is deleted after the task is built, so reading it fails when the queue runs
        // that task.
        val failing = ImageTaskInfo(activity, Uri.fromFile(gone), matcher).also { gone.delete() }
        val answers = mutableListOf<String>()
        // The failing task comes first, so an answer only arrives if the queue carries on to the
        // second task.
        AutoMediaUploadQueue(listOf(failing, resized), UploadQueueListener(ProgressHUD(activity), VideoChooser(activity),
            object : VideoChooser.OnVideoTranscodeListener {
                override fun onSuccess(mediaInfo: String) { answers.add(mediaInfo) }
                override fun onCancel(message: String) {}
            }, emptyList())).startTask()
        waitFor { answers.isNotEmpty() }
        // The resized image gets no URL without an uploader, so neither task is answered.
        assertEquals(listOf("[]"), answers)
        // The image task without an uploader ends in the error state.
        assertEquals(TaskState.STATE_ERROR, resized.taskState.state)
    }
}
