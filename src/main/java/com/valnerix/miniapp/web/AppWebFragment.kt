/*
 * Hosts a web page in a Fragment. getInstance packs the URL, an optional WebConfig, extra headers
 * and a session string into the arguments. onCreateView inflates the root once, then initView sets
 * up the WebView, starts the first load and wires the JavaScript bridge, in that order. Links the
 * page follows pass from shouldOverrideUrlLoading into interceptUrl, which uses the config's host
 * map to rewrite the URL, add headers, open a new AppWebActivity, or hand non-HTTP schemes to
 * other apps. Page callbacks re-inject scripts and restore session storage, and lifecycle
 * callbacks pause or resume the WebView and forward to config hooks.
 */
package com.valnerix.miniapp.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.R
import com.valnerix.miniapp.bridge.JavaScriptBridge
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.bridge.WBPlugin
import com.valnerix.miniapp.config.AppHostConfig
import com.valnerix.miniapp.config.AppPlugin
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.config.WebInterceptor
import com.valnerix.miniapp.config.getSessions
import com.valnerix.miniapp.config.observerSessionStorage
import com.valnerix.miniapp.config.setSessions

import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Date

import org.json.JSONObject

open class AppWebFragment : Fragment() {

    /**
     * The root view is held weakly so onCreateView can hand back the same inflated view, with its
     * loaded page, while it still exists. mWebView and mRefreshLayout dereference it with !!, so
     * they must not be read before onCreateView has stored it.
     */
    private var mRootViewRef: WeakReference<View>? = null
    private var mListener: OnNavigatorListener? = null

    /**
     * Null when the fragment was built without a config. In that case every getConfig()?. hook in
     * this class is skipped.
     */
    val mConfig by lazy {
        requireArguments().getParcelable<WebConfig?>(KEY_CONFIG)
    }

    /**
     * Session data passed through getInstance. updateSessionStorage writes it into the page at
     * each page start and does nothing when it is null or empty.
     */
    private val mSessions: String? by lazy {
        requireArguments().getString(KEY_SESSION)
    }

    /**
     * Looked up once and then cached, so lifecycle methods such as onPause and onBackPressed rely
     * on onCreateView having run first.
     */
    val mWebView: WebView by lazy {
        mRootViewRef!!.get()!!.findViewById<WebView>(R.id.webView)
    }

    val mRefreshLayout: SwipeRefreshLayout by lazy {
        mRootViewRef!!.get()!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
    }

    /**
     * The host is parsed with java.net.URL, so getUrl must return an absolute URL with a protocol
     * that URL accepts. Otherwise the first access throws MalformedURLException.
     */
    private val mPlugin: DefaultPlugin by lazy {
        DefaultPlugin(requireActivity(), URL(getUrl()).host)
    }

    private val mBridge: JavaScriptBridge by lazy {
        JavaScriptBridge(mWebView)
    }
    /**
     * interceptUrl matches each key against the request host, either exactly or as a dot-prefixed
     * suffix.
     */
    private val hostConfigMap: HashMap<String, AppHostConfig>? by lazy {
        mConfig?.hostConfigs()
    }
    /**
     * Nothing in this class sets this to true. Subclasses override getLoadLocalString to make
     * openURL load file URLs from their text.
     */
    private var loadLocalString: Boolean = false

    /**
     * Receives every page title from the chrome client's onReceivedTitle. The title may be null,
     * and nothing is sent until setOnNavigator is called.
     */
    fun interface OnNavigatorListener {
        fun onReceiveTitle(text: String?)
    }

    /**
     * Deletes files under dir that were last modified more than numDays days ago and returns how
     * many deletes succeeded, subfolders included. Subfolders are emptied first, so the folder
     * itself can then be deleted if it is old enough. An exception ends the scan at that level and
     * is only logged.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        dir?.let {
            Log.i("Info", "dir:${dir.absolutePath}")
        }
        var deletedFiles = 0
        if (dir!= null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }
                    // Example: with numDays 2 the cutoff is now minus 172,800,000 ms, so a file
                    // modified three days ago is deleted. With numDays 0 the cutoff is the current
                    // moment, so nearly every file goes.
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        Log.i(javaClass.simpleName, "file name:${child.name}")
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Info", String.format("Failed to clean the cache, result %s", e.message))
            }
        }
        return deletedFiles
    }

    /**
     * Reads the host application's label from the package manager. Returns null when the package
     * lookup fails.
     */
    private fun getAppName(): String? {
        return try {
            val ctx = requireContext()
            val packageManager = ctx.packageManager
            val packageInfo = packageManager.getPackageInfo(
                ctx.applicationContext.packageName, 0
            )
            packageInfo.applicationInfo.loadLabel(ctx.packageManager).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

    }

    /**
     * Built-in handlers and DefaultPlugin go onto the bridge before it is exposed to page
     * JavaScript as "jsNative". Then come the config's system and app plugins, then the
     * session-storage handlers, and last the config is told the bridge is ready. initView calls
     * this after openURL, so the first load has already been requested by then.
     */
    private fun initBridge() {
        mBridge.register()
        mBridge.register(mPlugin)
        mWebView.addJavascriptInterface(mBridge, "jsNative")
        val systemPlugin = getConfig()?.systemPlugin()
        val appPlugin = getConfig()?.appPlugin()
        systemPlugin?.let {
            registerPlugin(it)
        }
        appPlugin?.let {
            registerPlugin(it)
        }
        registerHandler(mBridge)
        getConfig()?.onBridgeLoaded(this, mBridge, mWebView)
    }

    /**
     * Runs before the first load in initView, so both clients are in place when that load's
     * callbacks fire.
     */
    private fun initWebView() {
        mWebView.overScrollMode = WebView.OVER_SCROLL_NEVER
        var useragentString = mWebView.settings.userAgentString
        mWebView.settings.apply {
            // 支持js
            javaScriptEnabled = true
            // 是否支持缩放，默认支持
            setSupportZoom(true)
            //是否使用WebView内置的缩放机制
            builtInZoomControls = false
            // 保存密码
            savePassword = false
            // 设置缓存模式

            cacheMode = WebSettings.LOAD_NO_CACHE
            //设置混合内容, 是否允许WebView访问Http和Https的内容,是否允许访问被拦截元素
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // 设置WebView层类型
            mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            // 设置WebView内容缩放百分比
            textZoom = 100
            // 启动数据库API
            databaseEnabled = true
            setAppCacheEnabled(true)
            // 是否加载图片
            loadsImagesAutomatically = true
            // 是否支持多窗口显示
            setSupportMultipleWindows(false)
            // 是否阻塞网络图片加载
            blockNetworkImage = false
            // 是否允许加载文件
            allowFileAccess = true
            // 是否允许从文件加载js
            allowFileAccessFromFileURLs = false
            // 是否允许从任何来源加载js
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // 是否以概览模式加载页面
            loadWithOverviewMode = false
            // 开启DOM存储API
            domStorageEnabled = true;
            //焦点
            setNeedInitialFocus(true)
            defaultTextEncodingName = "utf-8"

            defaultFontSize = 16
            minimumFontSize = 12
            // 是否使用宽视口
            useWideViewPort = false
            // 是否开启定位权限
            setGeolocationEnabled(true)
            // The path is the cache directory path with "mini-app" appended directly.
            // toCleanWebCache builds the same string, so both refer to one location.
            val databasePath = requireContext().cacheDir.absolutePath + "mini-app"
            setGeolocationDatabasePath(databasePath)
            setDatabasePath(databasePath)
            setAppCachePath(databasePath)
            setAppCacheMaxSize(Long.MAX_VALUE)
            // getUserAgent receives the WebView's default agent, which was read before this block
            // changed anything. A null result from it is passed on unchanged.
            userAgentString = getUserAgent(useragentString)
            Log.i(this@AppWebFragment.javaClass.simpleName, "UserAgentString : $userAgentString")
        }
        mWebView.webChromeClient = this.getWebChromeClient()
        mWebView.webViewClient = this.getWebViewClient()
    }

    /**
     * The config may rewrite the URL, for example to add query parameters. The URL is returned as
     * is when there is no config or takeUrl returns null.
     */
    private fun injectIsParams(url: String): String {
        return getConfig()?.takeUrl(url) ?: url
    }

    /**
     * 设置app和js 互调
     */
    internal fun injectJs(view: WebView?, force: Boolean = false) {
        // force (used by onPageStarted) injects without checking. Otherwise the page is asked
        // whether window.mingle is undefined, and the answer comes back as the string "true" or
        // "false", which toBoolean reads. So the commit and finish callbacks skip pages where it
        // is already defined.
        if (force) {
            injectScripts(view)
        } else if (view != null) {
            view.evaluateJavascript("javascript:window.mingle==undefined") {
                if (it.toBoolean()) {
                    injectScripts(view)
                }
            }
        }
    }

    /**
     * The bridge defaults are registered again on every injection. window.ready is called only if
     * the page defines it, and the config then adds its own scripts.
     */
    private fun injectScripts(view: WebView?) {
        mBridge.register()
        view?.evaluateJavascript("javascript:if(window.ready!=undefined){window.ready();}", null)
        view?.let { getConfig()?.onInjectJavascript(it, this) }
        // 去掉长按选择
        view?.evaluateJavascript(
            "javascript:"
                    + "document.documentElement.style.webkitUserSelect='none';"
                    + "document.documentElement.style.webkitTouchCallout='none';", null
        )
        // 监听h5页面下sessionStorage变化
        view?.observerSessionStorage()
    }

    /**
     * 拦截URL
     */
    internal fun interceptUrl(url: String): Boolean {
        // Returning false tells shouldOverrideUrlLoading that this fragment has taken over the
        // load. Returning true leaves the decision to the client's superclass. Navigating to the
        // URL already shown reloads it instead.
        if (mWebView.url == url) {
            mWebView.reload()
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            val host = URL(url).host
            // Example: key "example.com" matches "example.com" and "m.example.com" but not
            // "myexample.com", because a suffix match must begin with a dot. If several keys
            // match, the HashMap's iteration order decides which one wins.
            val urlHostConfig = hostConfigMap?.entries?.firstOrNull { host == it.key || host.endsWith("." + it.key) }?.value
            if (urlHostConfig != null) {
                val interceptorData = urlHostConfig.interceptors.firstOrNull { url.contains(it.target) }
                if (interceptorData != null) {
                    val newUrl = url.replace(interceptorData.target, interceptorData.replacement)
                    loadFixedUrl(newUrl, interceptorData)
                } else {
                    // Without an interceptor, the URL is loaded in this WebView, rewritten by the
                    // config if enableComposeUrl is set. Headers are built from the original URL,
                    // not the rewritten one.
                    val newUrl = if (urlHostConfig.enableComposeUrl) { injectIsParams(url) } else { url }
                    if (urlHostConfig.enableHeader) {
                        open(newUrl, buildHeaders(url))
                    } else {
                        open(newUrl)
                    }
                }
            } else {
                // Hosts missing from the map are left to the superclass.
                return true
            }
            return false
        } else {
            // Other schemes, such as tel: or mailto:, go to an external activity when one
            // resolves, or else a short toast is shown. In both cases true is returned.
            val intent = Intent(Intent.ACTION_VIEW);
            intent.data = Uri.parse(url);
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(requireContext(), "应用未安装", Toast.LENGTH_SHORT).show()// 其它协议
            }
        }

        return true
    }

    /**
     * authUrl decides whether the config rewrites the URL, authHeader whether config headers are
     * sent, and newPage whether the result opens in a new AppWebActivity with the same config
     * instead of this WebView.
     */
    private fun loadFixedUrl(url: String, interceptor: WebInterceptor) {
        val newUrl = if (interceptor.authUrl) { injectIsParams(url) } else { url }
        if (interceptor.authHeader) {
            // 添加header
            if (interceptor.newPage) {
                val context = requireContext()
                AppWebActivity.start(context, "", newUrl, buildHeaders(url), mConfig)
            } else {
                open(newUrl, buildHeaders(url))
            }
        } else {
            if (interceptor.newPage) {
                // 不添加header
                val currentHost = try {
                    Uri.parse(mWebView.url).host
                } catch (_: Exception) {
                    null
                }
                val targetHost = try {
                    Uri.parse(url).host
                } catch (_: Exception) {
                    null
                }
                if (currentHost != null && targetHost != null && currentHost == targetHost) {
                    mWebView.getSessions {
                        val context = requireContext()
                        AppWebActivity.start(context, "", newUrl, mConfig, it)
                    }
                } else {
                    val context = requireContext()
                    AppWebActivity.start(context, "", newUrl, mConfig, null)
                }
            } else {
                open(newUrl)
            }
        }
    }

    private fun registerPlugin(plugin: AppPlugin) {
        // methods includes inherited public methods. Sorting on a Boolean puts inherited ones
        // (false) first, so a method the plugin's own class declares is registered after an
        // inherited one with the same name.
        val methods = plugin.javaClass.methods.sortedBy { it.declaringClass == plugin.javaClass }
        methods.forEach { method ->
            val annotations: Array<Annotation> = method.declaredAnnotations
            val annotatedWith = annotations.map { it.annotationClass.qualifiedName }
            if (annotatedWith.contains(JavascriptInterface::class.qualifiedName)) {
                val parameterTypes = method.parameterTypes
                mBridge.register(method.name) { command ->
                    val parameters: MutableList<Any?> = ArrayList()
                    for (parameterType in parameterTypes) {
                        var parameterValue: Any? = null
                        // Checks run top to bottom, so a Fragment parameter gets this fragment and
                        // any Context gets the activity. Other types come from
                        // getBridgePluginArgument, or stay null.
                        when {
                            WBCommand::class.java.isAssignableFrom(parameterType) -> {
                                parameterValue = command
                            }
                            WebView::class.java.isAssignableFrom(parameterType) -> {
                                parameterValue = mWebView
                            }
                            WebConfig::class.java.isAssignableFrom(parameterType) -> {
                                parameterValue = mConfig
                            }
                            Fragment::class.java.isAssignableFrom(parameterType) -> {
                                parameterValue = this
                            }
                            Context::class.java.isAssignableFrom(parameterType) -> {
                                parameterValue = requireActivity()
                            }
                            else -> {
                                val argument = getBridgePluginArgument(parameterType)
                                if (argument != null) {
                                    parameterValue = argument
                                }
                            }
                        }
                        parameters.add(parameterValue)
                    }
                    // The return value is discarded. An exception inside the plugin reaches the
                    // handler's caller wrapped in InvocationTargetException.
                    method.invoke(plugin, *parameters.toTypedArray())
                }
            }
        }
    }

    /**
     * Switches to no-cache mode, deletes the two WebView database files, clears the cache, history
     * and form data, and then deletes every file under the mini-app path (numDays 0). Any
     * exception is swallowed, and the toast is shown either way.
     */
    private fun toCleanWebCache() {
        try {
            mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            context?.deleteDatabase("webviewCache.db")
            context?.deleteDatabase("webview.db")
            mWebView.clearCache(true)
            mWebView.clearHistory()
            mWebView.clearFormData()
            val appCacheDir = File(requireContext().cacheDir.absolutePath + "mini-app")
            clearCacheFolder(appCacheDir, 0)
        } catch (_: Exception) {

        }
        Toast.makeText(activity, "已清理缓存", Toast.LENGTH_SHORT).show()
    }

    internal fun updateSessionStorage(view: WebView?) {
        if (TextUtils.isEmpty(mSessions)) {
            return
        }
        mSessions?.let { data ->
            view?.setSessions(data)
        }
    }

    /**
     * Without a config this returns an empty map, so open still uses the headers overload.
     */
    fun buildHeaders(url: String): HashMap<String, String> {
        return getConfig()?.headers(url) ?: hashMapOf()
    }

    open fun getConfig(): WebConfig? {
        return mConfig
    }

    /**
     * Subclass hook for a page to load when the main document fails. With null, both error
     * callbacks load nothing.
     */
    open fun get404Page(): String? {
        return null
    }

    fun getEnableRefresh(): Boolean {
        return mRefreshLayout.isEnabled
    }


    /**
     * Subclass hook for plugin parameter types that registerPlugin does not fill itself. null
     * leaves the parameter null.
     */
    open fun getBridgePluginArgument(clazz: Class<*>): Any? {
        return null
    }

    /**
     * The unchecked cast gives null when "headers" is missing or is not a HashMap, and openURL
     * then sends an empty map.
     */
    open fun getHeaders(): HashMap<String, String>? {
        return arguments?.getSerializable("headers") as? HashMap<String, String>
    }

    open fun getLoadLocalString(): Boolean {
        return loadLocalString
    }

    /**
     * Fullscreen custom views, such as video, switch the activity to landscape, and hiding them
     * returns it to portrait. The config handles file chooser requests first, and the default runs
     * only when it declines.
     */
    open fun getWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onHideCustomView() {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                super.onHideCustomView()
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                mListener?.onReceiveTitle(title)
            }

            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                super.onShowCustomView(view, callback)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                getConfig()?.let {
                    if (it.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                        return true
                    }
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }
    }

    open fun getWebViewClient():  WebViewClient {
        // All three page callbacks call initWebView on MiniApp's protocol and inject scripts.
        // onPageStarted first restores session storage and injects by force. onPageCommitVisible
        // also stops the spinner that onViewCreated starts.
        return object : DefaultWebClient(requireContext()) {

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                MiniApp.getInstance().protocol.initWebView(mWebView)
                super.onPageCommitVisible(view, url)
                injectJs(view)
                setRefresh(false)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                MiniApp.getInstance().protocol.initWebView(mWebView)
                injectJs(view)
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                updateSessionStorage(view)
                injectJs(view, true)
                MiniApp.getInstance().protocol.initWebView(mWebView)
            }


            // 网络请求错误
            // Android WebViewClient.onReceivedError 存在两个接口方法 注意区分!!!
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Only a failure of exactly the URL returned by getUrl is replaced with the 404
                // page. A redirected or rewritten first URL falls through to the superclass.
                if (failingUrl == getUrl()) {
                    val page404 = get404Page()
                    if (page404 != null) {
                        view?.loadUrl(page404)
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The request is cancelled before the superclass runs, so a page with a
                // certificate error is not loaded.
                handler?.cancel()
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // A false result from interceptUrl means the fragment already started its own
                // load, so true stops the WebView's load. The request-based variant below follows
                // the same rule, and a null URL goes straight to the superclass.
                return if (url != null && !interceptUrl(url)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString()
                return if (url != null && !interceptUrl(url)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures with ERROR_UNKNOWN show the 404 page. Other codes, such
                // as host lookup or timeout, and all subresource errors go to the superclass.
                if (request?.isForMainFrame == true && error?.errorCode == WebViewClient.ERROR_UNKNOWN) {
                    val page404 = get404Page()
                    if (page404 != null) {
                        view?.loadUrl(page404)
                    }
                } else {
                    super.onReceivedError(view, request, error)
                }
            }

        }
    }

    /**
     * Throws if the arguments lack KEY_URL, which getInstance always sets.
     */
    open fun getUrl(): String {
        return requireArguments().getString(KEY_URL)!!
    }

    open fun getUserAgent(curUA: String?): String? {
        return getConfig()?.getUserAgent(curUA)
    }

    /**
     * If the arguments have no "extra" bundle, pull-to-refresh stays enabled. If the bundle exists
     * without "refresh", getBoolean returns false and refresh is disabled.
     */
    open fun initView(view: View) {
        initWebView()
        openURL(getUrl())
        initBridge()
        val enableRefresh = arguments?.getBundle("extra")?.getBoolean("refresh")
        setEnableRefresh(enableRefresh ?: true)
        mRefreshLayout.apply { 
            setOnRefreshListener {
                mWebView.reload()
            }
            // The WebView counts as able to scroll up whenever scrollY is above zero, so a pull
            // refreshes only at the top of the page.
            setOnChildScrollUpCallback { _, _ ->
                Log.e("ttt", "scrollY = ${mWebView.scrollY}")
                if (mWebView.scrollY > 0) {
                    true
                } else {
                    false
                }
            }
        }
    }

    fun isRefresh(): Boolean {
        return mRefreshLayout.isRefreshing
    }

    /**
     * The host activity is locked to portrait while attached, and onDetach releases the lock with
     * UNSPECIFIED.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: java.lang.Exception) {

        }
    }

    /**
     * Returns true when back was used to go back in the WebView's history, and false so the host
     * can handle back itself.
     */
    fun onBackPressed(): Boolean {
        val webView = mWebView
        val copyBackForwardList = webView.copyBackForwardList()
        if (copyBackForwardList.size > 1) {
            val lastItem = copyBackForwardList.getItemAtIndex(copyBackForwardList.size - 1)
            val previousItem = copyBackForwardList.getItemAtIndex(copyBackForwardList.size - 2)
            if (copyBackForwardList.currentIndex == copyBackForwardList.size - 1 && previousItem.url + "#" == lastItem.url) {
                webView.goBack()
            }
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    open fun onCreateRootView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main_web_app, container, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A surviving root view is detached from its old parent and returned without inflating
        // again or calling initView, so the page and bridge are not set up a second time.
        mRootViewRef?.get()?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            return view
        }

        // A subclass layout must still contain R.id.webView and R.id.refreshLayout for the lazy
        // lookups to work.
        val rootView = onCreateRootView(inflater, container, savedInstanceState)
        mRootViewRef = WeakReference(rootView)
        initView(rootView)
        return rootView
    }

    override fun onDestroyView() {
        // pauseTimers applies to every WebView in the process. Resuming the timers here keeps
        // other WebViews from staying paused after this view goes away.
        mWebView.resumeTimers()
        super.onDestroyView()
    }

    override fun onDetach() {
        try {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } catch (e: java.lang.Exception) {

        }
        super.onDetach()
    }

    /**
     * The page and the process-wide timers are paused before the config's hook runs. onResume
     * reverses this after super.
     */
    override fun onPause() {
        mWebView.onPause()
        mWebView.pauseTimers()
        mWebView.let { getConfig()?.onPause(this, it) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
        mWebView.resumeTimers()
        mWebView.let { getConfig()?.onResume(this, it) }
    }

    override fun onStop() {
        mWebView.let { getConfig()?.onStop(this, it) }
        super.onStop()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            // 开启硬件加速
            this.window?.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        }
        // 出现加载动画
        setRefresh(true)
    }

    open fun open(url: String, headers: HashMap<String, String>? = null) {
        // The headers overload is used whenever a map is given, even an empty one.
        if (headers != null) {
            mWebView.loadUrl(url, headers)
        } else {
            mWebView.loadUrl(url)
        }
    }

    open fun openURL(url: String) {
        // A file URL is read as UTF-8 text only when getLoadLocalString is true. It is loaded with
        // the file URL as base, so relative links resolve against the file.
        if (Uri.parse(url).scheme?.equals("file") == true && this.getLoadLocalString()) {
            val uri = Uri.parse(url)
            val data = uri.toFile().readText()
            this.mWebView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null)
        } else {
            this.mWebView.loadUrl(url, getHeaders().orEmpty())
        }
    }

    open fun onSessionItemChanged(key: String, value: String) {}
    open fun onSessionItemRemoved(key: String) {}

    /**
     * Both handlers parse the command's paramsString as JSON, so malformed input throws
     * JSONException. A missing "key" or "value" becomes an empty string through optString.
     */
    open fun registerHandler(bridge: JavaScriptBridge) {
        bridge.register("onSessionStorageItemSet") {
            val jsonObject = JSONObject(it.paramsString)
            val key = jsonObject.optString("key")
            val value = jsonObject.optString("value")
            onSessionItemChanged(key, value)
        }

        bridge.register("onSessionStorageItemRemove") {
            val jsonObject = JSONObject(it.paramsString)
            val key = jsonObject.optString("key")
            onSessionItemRemoved(key)
        }
    }

    fun setEnableRefresh(value: Boolean) {
        mRefreshLayout.isEnabled = value
    }

    fun setOnNavigator(listener: OnNavigatorListener) {
        mListener = listener
    }

    fun setRefresh(value: Boolean) {
        mRefreshLayout.isRefreshing = value
    }

    companion object {
        private const val TAG = "AppWebFragment"
        const val KEY_URL = "url"
        const val KEY_SESSION = "sessions"

        @JvmField
        val KEY_CONFIG = "config"

        fun getInstance(
            url: String,
            config: WebConfig?,
            headers: HashMap<String, String>?,
            sessions: String?): AppWebFragment {
            // Null values for config, headers or sessions are stored as null entries. Readers of
            // the arguments treat these as absent.
            return AppWebFragment().apply {
                arguments = bundleOf(
                    KEY_URL to url,
                    KEY_CONFIG to config,
                    "headers" to headers,
                    KEY_SESSION to sessions
                )
            }
        }
    }

    /**
     * Adds no members of its own. initBridge registers it first, built with the activity and the
     * host of the initial URL.
     */
    inner class DefaultPlugin(
        private val context: Activity,
        private val host: String
    ) : WBPlugin() {
    }


}
