/*
 * A mini-app web page that is hosted as a fragment with swipe-back support, mostly by forwarding
 * the fragmentation interfaces to two lazily built delegates. onCreate prepares the start URL in
 * the fragment arguments: query parameters are appended and a local file entry is mapped to the
 * mini-app's resource address. The same arguments are updated again when an upgrade is reported.
 * Instances share sessionStorage changes through a tagged EventBus event, and each instance
 * ignores its own events by comparing a per-instance id. Links outside the app's trusted hosts are
 * handed to other apps.
 */
package com.valnerix.miniapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.valnerix.miniapp.bridge.JavaScriptBridge
import com.valnerix.miniapp.bridge.WBCommand
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.component.WebSessionEvent
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.config.setSessionStorage
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.manager.MiniAppObserver
import com.valnerix.miniapp.web.AppWebFragment
import com.sdsmdg.tastytoast.TastyToast
import com.zzwx.log.log
import java.net.URLEncoder
import java.util.UUID
import me.yokeyword.fragmentation.ExtraTransaction
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragmentDelegate
import me.yokeyword.fragmentation.SwipeBackLayout
import me.yokeyword.fragmentation.anim.FragmentAnimator
import me.yokeyword.fragmentation_swipeback.core.ISwipeBackFragment
import me.yokeyword.fragmentation_swipeback.core.SwipeBackFragmentDelegate
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

class MiniAppFragment : AppWebFragment(), ISwipeBackFragment,
    ISupportFragment {

    var pageTitle: CharSequence = ""

    /**
     * Wraps the root view so the swipe delegate can track edge drags; onCreateRootView routes the
     * base view through here.
     */
    override fun attachToSwipeBack(view: View): View {
        return mSwipeDelegate.attachToSwipeBack(view)
    }

    /**
     * 开启或关闭下拉刷新
     */
    fun enablePullToRefresh(enable: Boolean) {
        setEnableRefresh(enable)
    }

    override fun enqueueAction(runnable: Runnable) {
        mDelegate.post(runnable)
    }

    override fun extraTransaction(): ExtraTransaction {
        return mDelegate.extraTransaction()
    }

    /**
     * Uses the bundled error page, with the app name URL-encoded as its title; the title is empty
     * when no app was passed in, as with the second getInstance.
     */
    override fun get404Page(): String {
        val app: DBMiniApp? = arguments?.getParcelable(KEY_APP)
        return "file:///android_asset/mini-app/error.html?title=${urlEncode(app?.app_name ?: "")}"
    }

    /**
     * Bridge plugins asking for a DBMiniApp get the app stored in the arguments; any other class
     * falls back to the base lookup.
     */
    override fun getBridgePluginArgument(clazz: Class<*>): Any? {
        if (clazz === DBMiniApp::class.java) {
            return arguments?.getParcelable<DBMiniApp>(KEY_APP)
        }

        return super.getBridgePluginArgument(clazz)
    }

    override fun getFragmentAnimator(): FragmentAnimator {
        return mDelegate.getFragmentAnimator();
    }

    override fun getSupportDelegate(): SupportFragmentDelegate {
        return mDelegate
    }

    override fun getSwipeBackLayout(): SwipeBackLayout {
        return mSwipeDelegate.swipeBackLayout
    }

    override fun initView(view: View) {
        super.initView(view)
        MiniApp.getInstance().getProtocol().initWebView(mWebView)
    }

    override fun isSupportVisible(): Boolean {
        return mDelegate.isSupportVisible;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mDelegate.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The first use of mDelegate creates it, so it exists before onCreate forwards to it.
        mDelegate.onAttach(activity);
    }

    override fun onBackPressedSupport(): Boolean {
        return mDelegate.onBackPressedSupport();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDelegate.onCreate(savedInstanceState)
        mSwipeDelegate.onCreate(savedInstanceState)
        cleanCookie()
        // injectUrlParam writes the extended URL back into the "url" argument. fixUrl runs
        // afterwards and, when it maps the entry URL, overwrites that argument.
        injectUrlParam(getUrl())
        arguments?.getParcelable<DBMiniApp>(KEY_APP)?.let { fixUrl(it) }
        // Upgrade checks run only from the home page, once at creation in these modes.
        if ((MiniApp.getInstance()
                .getCheckUpdateMode() === MiniApp.CheckUpdateMode.WhenCreate
                    || MiniApp.getInstance()
                .getCheckUpdateMode() === MiniApp.CheckUpdateMode.All
                    ) && isHomePage
        ) {
            MiniApp.getInstance().getProtocol().checkAppUpgrade()
        }
        // Swipe-back is turned off for home pages and whenever fragment mode is off. For a pushed
        // page in fragment mode, the empty branch keeps the delegate's own setting.
        if (!isHomePage && MiniApp.getInstance().getProtocol().fragmentMode) {
        } else {
            setSwipeBackEnable(false)
        }
        // This is paired with the unregister in onDestroy. Without it, session changes from other
        // pages never reach this web view.
        EventBus.getDefault().register(this)
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return mDelegate.onCreateFragmentAnimator();
    }

    override fun onCreateRootView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return attachToSwipeBack(
            super.onCreateRootView(
                inflater, container,
                savedInstanceState
            )
        )
    }

    override fun onDestroy() {
        // The unregister and web view teardown run before super.onDestroy while mWebView is still
        // reachable.
        log.e(false, "【MiniAppFragment】===============> destroy fragment <<===========")
        EventBus.getDefault().unregister(this)
        mDelegate.onDestroy();
        mWebView.destroy()
        if (isHomePage) {
            cleanCookie()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // This unregister pairs with the register in onViewCreated, so upgrade callbacks only
        // arrive while a view exists.
        MiniAppManager.getManager().unregister(mObserver)
        mDelegate.onDestroyView();
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        mDelegate.onEnterAnimationEnd(savedInstanceState);
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle) {
        mDelegate.onFragmentResult(requestCode, resultCode, data);
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        mDelegate.onHiddenChanged(hidden);
        mSwipeDelegate.onHiddenChanged(hidden)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        mDelegate.onLazyInitView(savedInstanceState);
    }

    override fun onNewBundle(args: Bundle?) {
        mDelegate.onNewBundle(args);
    }

    override fun onPause() {
        super.onPause()
        mDelegate.onPause();
        mWebView.onPause()
    }

    @Subscriber(tag = "com.braronix.qyt.event.WebSession.sync")
    fun onReceiveWebSessionEvent(event: WebSessionEvent) {
        // Every registered page receives every sync event, including the one it posted itself. The
        // uuid check drops that echo, so a local change is not written back into the same storage.
        val (uuid, key, value) = event
        if (uuid == mUUID) return
        mWebView.evaluateJavascript("javascript:console.log('===>>> onReceiveWebSession!')", null)
        // For removals the value is null, because onSessionItemRemoved posts the event with a null
        // value.
        mWebView.setSessionStorage(key, value)
    }

    override fun onResume() {
        super.onResume()
        mDelegate.onResume();
        mWebView.onResume()
        // With mode All, the home page checks once in onCreate and again on every resume,
        // including the first resume.
        if (
            (MiniApp.getInstance().getCheckUpdateMode() === MiniApp.CheckUpdateMode.EveryResume
                    || (MiniApp.getInstance().getCheckUpdateMode() === MiniApp.CheckUpdateMode.All)
                    ) && isHomePage
        ) {
            MiniApp.getInstance().getProtocol().checkAppUpgrade()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mDelegate.onSaveInstanceState(outState);
    }

    /**
     * Broadcasts the change tagged with this page's id, so other open pages can mirror it in their
     * own sessionStorage.
     */
    override fun onSessionItemChanged(key: String, value: String) {
        super.onSessionItemChanged(key, value)
        EventBus.getDefault().post(
            WebSessionEvent(mUUID, key, value),
            "com.braronix.qyt.event.WebSession.sync"
        )
    }

    override fun onSessionItemRemoved(key: String) {
        super.onSessionItemRemoved(key)
        EventBus.getDefault().post(
            WebSessionEvent(mUUID, key, null),
            "com.braronix.qyt.event.WebSession.sync"
        )
    }

    override fun onSupportInvisible() {
        mDelegate.onSupportInvisible();
    }

    override fun onSupportVisible() {
        mDelegate.onSupportVisible();
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MiniAppManager.getManager().register(mObserver)
        mSwipeDelegate.onViewCreated(view, savedInstanceState)
    }

    override fun post(runnable: Runnable) {
        mDelegate.post(runnable);
    }

    override fun putNewBundle(newBundle: Bundle?) {
        mDelegate.putNewBundle(newBundle);
    }

    /**
     * Extra plugins are registered after the base handlers, so a name also used by the base
     * replaces it, if the bridge keeps the last registration.
     */
    override fun registerHandler(bridge: JavaScriptBridge) {
        super.registerHandler(bridge)
        mWebPlugins.forEach {
            bridge.register(it.key, it.value)
        }
    }

    fun reload() {
        // If the web view has never loaded anything, reload has nothing to repeat, so the prepared
        // start URL is opened instead.
        if (mWebView.url?.trim().isNullOrEmpty()) {
            openURL(getUrl())
        } else {
            mWebView.reload()
        }
    }

    override fun setEdgeLevel(edgeLevel: SwipeBackLayout.EdgeLevel) {
        mSwipeDelegate.setEdgeLevel(edgeLevel);
    }

    override fun setEdgeLevel(edgeLevel: Int) {
        mSwipeDelegate.setEdgeLevel(edgeLevel);
    }

    override fun setFragmentAnimator(fragmentAnimator: FragmentAnimator) {
        mDelegate.setFragmentAnimator(fragmentAnimator);
    }

    override fun setFragmentResult(resultCode: Int, bundle: Bundle) {
        mDelegate.setFragmentResult(resultCode, bundle);
    }

    override fun setParallaxOffset(offset: Float) {
        mSwipeDelegate.setParallaxOffset(offset);
    }

    override fun setSwipeBackEnable(enable: Boolean) {
        mSwipeDelegate.setSwipeBackEnable(enable);
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser);
        mDelegate.setUserVisibleHint(isVisibleToUser);
    }

    override fun open(url: String, headers: HashMap<String, String>?) {
        val uri = Uri.parse(url)
        // Pages built without an app, as the second getInstance builds them, have no app here, so
        // every link they open goes to an external app.
        val app: DBMiniApp? = arguments?.getParcelable(KEY_APP)
        // 处理微app的链接跳出
        if (app != null && app.isTrustHost(uri.host)) {
            super.open(url, headers)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK lets the external app start in its own task rather than on top of the
            // mini-app screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app can handle the URI, so the user sees a short error toast
                // instead of a crash.
                TastyToast.makeText(requireContext(), "应用未安装", TastyToast.LENGTH_SHORT, TastyToast.ERROR).show()
            }
        }
    }

    fun replace(path: String) {
        // TODO 暂未实现
    }

    private fun cleanCookie() {
    }

    fun startPage(
        url: String,
        app: DBMiniApp,
        config: WebConfig?,
        sessions: String?,
        title: String?,
        pageId: String,
        clearTask:Boolean = false,
        extra: Bundle? = null
    ) {
        // The page is pushed inside the current activity only when fragment mode is on, the host's
        // class is exactly MiniAppActivity and no task clear is requested. The class is compared
        // by name, so a subclass does not match. Otherwise a new MiniAppActivity is started.
        // Pushed pages are never home pages and carry no target URL, so fixUrl and the upgrade
        // checks do not apply to them.
        if (MiniApp.getInstance().getProtocol().fragmentMode &&
            this.activity?.javaClass?.name == MiniAppActivity::class.java.name && !clearTask
        ) {
            (this.activity as MiniAppActivity)
                .pushFragment(
                    getInstance(
                        url = url,
                        app = app,
                        config = config,
                        sessions = sessions,
                        isHomePage = false,
                        appUrl = null,
                        extra = extra
                    ),
                    title ?: app.app_name, pageId
                )
        } else MiniAppActivity.startPage(requireActivity(), url, app, config, sessions, clearTask, extra)
    }

    fun startPage(
        title: String,
        url: String,
        config: WebConfig?,
        sessions: String?,
        pageId: String,
        clearTask: Boolean = false,
        extra: Bundle? = null
    ) {
        // This works the same as the overload above, but with no app. The pushed page gets no
        // KEY_APP, so its links go external and its error page has no title.
        if (MiniApp.getInstance().getProtocol().fragmentMode
            && this.activity?.javaClass?.name == MiniAppActivity::class.java.name && !clearTask
        ) {
            (this.activity as MiniAppActivity)
                .pushFragment(
                    getInstance(
                        url = url,
                        config = config,
                        sessions = sessions,
                        isHomePage = false,
                        appUrl = null,
                        extra = extra
                    ), title, pageId
                )
        } else MiniAppActivity.startPage(requireActivity(), title, url, config, sessions, clearTask, extra)
    }

    private val isHomePage by lazy {
        // A missing key counts as a home page. requireArguments throws if the fragment was created
        // without arguments, which the factories below never do.
        requireArguments().getBoolean(KEY_HOME_PAGE, true)
    }
    private val mAppEntryUrl by lazy {
        arguments?.getString(KEY_TARGET_URL)
    }
    private val mDelegate by lazy {
        SupportFragmentDelegate(this)
    }

    private val mSwipeDelegate by lazy {
        SwipeBackFragmentDelegate(this)
    }

    /**
     * 区分会话同步事件来源的页面标识
     */
    private val mUUID = UUID.randomUUID().toString().replace("-", "")

    /**
     * 动态注册拓展插件
     */
    private val mWebPlugins by lazy {
        // A "true" parameter, matched without case, turns pull-to-refresh on. Any other value, or
        // no parameter, turns it off.
        hashMapOf<String, (command: WBCommand) -> Unit>("enablePullRefresh" to {
            setEnableRefresh(it.paramsString?.toBoolean() ?: false)
        })
    }
    private val mObserver by lazy {
        object : MiniAppObserver {

            override fun noNeedUpdate() {
            }

            override fun onDownloadPackage(appPackage: DBMiniAppPackage) {
                // Only logs the event. The page is reloaded in onUpgrade, not here.
                log.w(false, "【MiniAppFragment】download success: ${appPackage.open_id}, ${appPackage.app_name}")
            }

            override fun onUpgrade(app: DBMiniApp) {
                log.e(false, "【MiniAppFragment】mini app is upgrade: ${app.app_name}, ${app.version_name}, isHome: $isHomePage")
                TastyToast.makeText(context, "${app.app_name}已更新！", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS)
                    .show()
                val url = app.entryUrl
                // 重置APP对象
                arguments?.putParcelable(KEY_APP, app)
                if (isHomePage) {
                    // With no target URL, the home page reloads the app's new entry URL plus the
                    // injected parameters. With a target URL, it reloads only if fixUrl maps it
                    // onto the new app's resources; otherwise the current page stays.
                    if (TextUtils.isEmpty(mAppEntryUrl)) {
                        arguments?.putString("url", url)
                        injectUrlParam(getUrl())?.let { mWebView.loadUrl(it) }
                    } else if (fixUrl(app) != null) {
                        injectUrlParam(getUrl())?.let { mWebView.loadUrl(it) }
                    }
                    // The history is cleared after a delay, once the new load has become the
                    // current entry, so back navigation does not return to pages loaded before the
                    // upgrade.
                    mWebView.postDelayed({
                        mWebView.clearHistory()
                    }, 800)
                }
            }
        }
    }

    /**
     * 入口地址指向小应用的本地 file 地址时，替换为小应用资源地址
     * @return String 如果未处理则返回null，否则返回处理的url
     */
    private fun fixUrl(app: DBMiniApp): String? {
        if (!mAppEntryUrl.isNullOrBlank()) {
            val uri = Uri.parse(mAppEntryUrl)
            if (uri.scheme == "file" && app.isMiniAppEnable
                && uri.host == app.place_local_host
            ) {
                // fix url to the local
                val url =
                    app.sourceUri.toString() + mAppEntryUrl?.removePrefix("file://" + app.place_local_host)
                arguments?.putString("url", url)
                return url
            }
        }
        return null
    }

    /**
     * 注入Url参数
     */
    private fun injectUrlParam(url: String?): String? {
        var resultUrl = url
        val urlParams = arguments?.getSerializable(KEY_URL_PARAM)
        // Returns the URL unchanged when there are no parameters or no URL. Only a non-empty list
        // updates the "url" argument.
        if (urlParams != null && urlParams is ArrayList<*>) {
            if (resultUrl != null && urlParams.isNotEmpty()) {
                @Suppress("UNCHECKED_CAST") resultUrl = addUrlParam(resultUrl, urlParams as ArrayList<Pair<String, String>>)
                arguments?.putString("url", resultUrl)
            }
        }
        return resultUrl
    }

    /**
     * 自动拼接Url参数
     */
    private fun addUrlParam(url: String, values: List<Pair<String, String>>): String {
        val sb = StringBuffer()

        // With an existing query, the new pairs go right after the "?" and the old query follows
        // an "&". For example, "a.html?x=1" with k=v gives "a.html?k=v&x=1". Further "?"-separated
        // pieces are appended with no separator.
        if (url.contains("?")) {
            url.split("?").forEach {
                if (sb.isEmpty()) {
                    sb.append(it)
                    sb.append("?")
                    values.forEachIndexed { index, (key, value) ->
                        if (index > 0) sb.append("&")
                        sb.append(urlEncode(key))
                        sb.append("=")
                        sb.append(urlEncode(value))
                    }
                    sb.append("&")
                    return@forEach
                }
                sb.append(it)
            }
        } else {
            // With no query, the pairs start a new one: "a.html" with k=v gives "a.html?k=v".
            sb.append(url)
            sb.append("?")
            values.forEachIndexed { index, (key, value) ->
                if (index > 0) sb.append("&")
                sb.append(urlEncode(key))
                sb.append("=")
                sb.append(urlEncode(value))
            }
        }
        return sb.toString()
    }

    private fun urlEncode(value: String): String {
        // Uses form encoding with UTF-8, so a space becomes "+" and reserved characters become
        // percent escapes.
        return URLEncoder.encode(value, Charsets.UTF_8.displayName())
    }

    companion object {
        private const val KEY_URL_PARAM = "url_param"
        private const val KEY_APP = "app"
        private const val KEY_TARGET_URL = "app_target_url"
        private const val KEY_HOME_PAGE = "isHomePage"
        private const val KEY_EXTRA = "extra"

        /**
         * All arguments of a page are set here. The string keys "url", "config" and "sessions"
         * must match the ones read elsewhere, such as "url", which injectUrlParam and fixUrl
         * overwrite.
         */
        fun getInstance(
            url: String,
            app: DBMiniApp,
            config: WebConfig?,
            sessions: String?,
            isHomePage: Boolean,
            appUrl: String?,
            extra: Bundle? = null
        ): MiniAppFragment {
            val fragment = MiniAppFragment()
            fragment.arguments = bundleOf(
                "url" to url,
                KEY_APP to app,
                "config" to config,
                KEY_HOME_PAGE to isHomePage,
                "sessions" to sessions,
                KEY_TARGET_URL to appUrl,
                KEY_EXTRA to extra
            )
            return fragment
        }

        /**
         * 返回小应用主入口实例
         */
        fun getMainInstance(url: String): MiniAppFragment {
            val fragment = MiniAppFragment()
            // The manager's current mini-app's entry URL takes priority over the given url, which
            // is only a fallback when no app or entry is set.
            val app = MiniAppManager.getManager().miniApp
            val config = MiniAppWebConfig.getMiniAppConfig(app)
            fragment.arguments = bundleOf(
                "url" to (app?.entryUrl ?: url),
                KEY_APP to app,
                "config" to config,
                KEY_HOME_PAGE to true,
                KEY_URL_PARAM to arrayListOf("main_app_page" to "true"),
            )
            return fragment
        }

        fun getInstance(
            url: String,
            config: WebConfig?,
            sessions: String?,
            isHomePage: Boolean,
            appUrl: String?,
            extra: Bundle? = null
        ): MiniAppFragment {
            val fragment = MiniAppFragment()
            fragment.arguments = bundleOf(
                "url" to url,
                "config" to config,
                KEY_HOME_PAGE to isHomePage,
                "sessions" to sessions,
                KEY_TARGET_URL to appUrl,
                KEY_EXTRA to extra
            )
            return fragment
        }
    }
}
