/*
 * Hosts one mini-app web page in an activity. The companion starters pack the URL, title, app
 * record, WebConfig, sessions and an extra Bundle into the Intent, and onCreate reads them back to
 * style the app bar and toolbar and to install a MiniAppFragment as the "root" fragment. Later
 * pages added with pushFragment stack on the same container, and a back-stack listener swaps the
 * toolbar title and back icon as entries come and go. The back key and the toolbar navigation
 * button both pop that stack first, and finish the activity only when it is empty. Status bar text
 * color is kept in isDarkMode, which changePageStyle writes and which onResume and updatePageStyle
 * reapply after a 100 ms delay, while Fragmentation calls are forwarded to a
 * SupportActivityDelegate.
 */
package com.valnerix.miniapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.jude.swipbackhelper.SwipeBackHelper
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.utils.StatusBarUtil
import com.valnerix.miniapp.web.AppWebFragment
import com.zzwx.log.log
import com.zzwx.utils.Utility
import me.yokeyword.fragmentation.ExtraTransaction
import me.yokeyword.fragmentation.ISupportActivity
import me.yokeyword.fragmentation.SupportActivityDelegate
import me.yokeyword.fragmentation.anim.FragmentAnimator
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber
import org.simple.eventbus.ThreadMode

open class MiniAppActivity : AppCompatActivity(), ISupportActivity {

    companion object {
        /**
         * EventBus tag that onEventCloseTask subscribes to; posting a value under it finishes
         * every registered MiniAppActivity.
         */
        const val EVENT_CLOSE_TASK = "user_logout"

        /**
         * Starts a home page for an app record. The app's entryUrl wins over url whenever it is
         * non-null, so url is only a fallback.
         */
        fun startApp(
            context: Context,
            app: DBMiniApp,
            url: String,
            config: WebConfig?
        ) {
            val intent = Intent(context, MiniAppActivity::class.java)
            if (config != null) intent.putExtra("config", config)
            intent.putExtra("title", app.app_name)
            intent.putExtra("url", app.entryUrl ?: url)
            intent.putExtra("app", app)
            intent.putExtra("isHomePage", true)
            context.startActivity(intent)
        }

        /**
         * Home-page starter that also accepts a nullable app record and an optional "app_url"; a
         * null app sends getFragment to the MiniAppFragment factory that takes no app.
         */
        fun startContent(
            context: Context,
            app: DBMiniApp?,
            title: String,
            url: String,
            appUrl: String?,
            config: WebConfig?
        ) {
            val intent = Intent(context, MiniAppActivity::class.java)
            if (config != null) intent.putExtra("config", config)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("app", app)
            if (appUrl != null) {
                intent.putExtra("app_url", appUrl)
            }
            intent.putExtra("isHomePage", true)
            context.startActivity(intent)
        }

        /**
         * Starts a non-home page, which shows a back icon and allows swipe-back. With clearTask,
         * NEW_TASK plus CLEAR_TASK makes this activity the only one left in a fresh task.
         */
        fun startPage(
            context: Context,
            url: String,
            app: DBMiniApp,
            config: WebConfig?,
            sessions: String?,
            clearTask: Boolean,
            extra: Bundle? = null
        ) {
            val intent = Intent(context, MiniAppActivity::class.java)
            if (config != null) intent.putExtra("config", config)
            intent.putExtra("title", app.app_name)
            intent.putExtra("url", url)
            intent.putExtra("app", app)
            intent.putExtra("sessions", sessions)
            intent.putExtra("isHomePage", false)
            intent.putExtra("extra", extra)
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Home-page starter without an app record; no "app" extra is written, so getFragment reads
         * null and uses the app-less factory.
         */
        fun startApp(
            context: Context,
            title: String,
            url: String,
            config: WebConfig?
        ) {
            val intent = Intent(context, MiniAppActivity::class.java)
            if (config != null) intent.putExtra("config", config)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("isHomePage", true)
            context.startActivity(intent)
        }

        /**
         * App-less counterpart of the other startPage, with the same clearTask behavior.
         */
        fun startPage(
            context: Context,
            title: String,
            url: String,
            config: WebConfig?,
            sessions: String?,
            clearTask: Boolean,
            extra: Bundle? = null
        ) {
            val intent = Intent(context, MiniAppActivity::class.java)
            if (config != null) intent.putExtra("config", config)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("sessions", sessions)
            intent.putExtra("isHomePage", false)
            intent.putExtra("extra", extra)
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Read once from the Intent. A missing extra counts as a home page, so only the startPage
     * methods, which write false, produce a non-home page.
     */
    private val isHomePage: Boolean by lazy {
        intent.getBooleanExtra("isHomePage", true)
    }

    private val mToolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.toolbar)
    }

    private val mTitleTextView: TextView by lazy {
        findViewById<TextView>(R.id.toolbar_title)
    }

    /**
     * Resolved on first use, so it must not be touched before setContentView in onCreate.
     */
    val mAppBarLayout: AppBarLayout by lazy {
        findViewById<AppBarLayout>(R.id.appBarLayout)
    }

    /**
     * 标识导航栏背景是否为亮色
     * true: 为亮色 false: 为暗色
     */
    private var isDarkMode = false
    /**
     * Posts onto the main looper; setStatusBarTextMode uses it for its delayed status bar update.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Applies a PageStyle to the app bar and toolbar, and may update isDarkMode; it does not touch
     * the status bar itself, so callers reapply the text mode afterwards. With hideAppBar,
     * everything is hidden and isDarkMode only changes if darkStatusBarText is set explicitly.
     */
    private fun changePageStyle(style: PageStyle) {
        //隐藏app bar 及 toolbar
        mAppBarLayout.visibility = if (style.hideAppBar) View.GONE else View.VISIBLE
        mToolbar.visibility = if (style.hideNavBar) View.GONE else View.VISIBLE
        if (style.hideAppBar) {
            // Clears the top padding while the bar is hidden.
            mAppBarLayout.setPadding(
                mAppBarLayout.paddingLeft,
                0,
                mAppBarLayout.paddingRight,
                mAppBarLayout.paddingBottom
            )
            mToolbar.visibility = View.GONE
            if (style.darkStatusBarText != null) {
                isDarkMode = style.darkStatusBarText
            }
        } else {
            //隐藏导航栏需要减去一个状态栏的高度
            if (style.hideNavBar) {
                // With the toolbar gone, the app bar's top padding becomes the status bar height
                // so the colored bar still fills the area behind the status bar.
                val statusBarHeight = getStatusBarHeight(this)
                mAppBarLayout.setPadding(
                    mAppBarLayout.paddingLeft,
                    statusBarHeight,
                    mAppBarLayout.paddingRight,
                    mAppBarLayout.paddingBottom
                )
            }
            val appBarBackground = style.appBarStyle
            if (appBarBackground != null) {
                // The second argument is true only when the toolbar is visible. A null drawable
                // falls back to the theme's colorPrimary.
                val drawable = appBarBackground.createDrawable(this, !style.hideNavBar)
                if (drawable != null) {
                    mAppBarLayout.background = drawable
                } else {
                    val typedValue = TypedValue()
                    theme.resolveAttribute(
                        androidx.appcompat.R.attr.colorPrimary,
                        typedValue,
                        true
                    )
                    mAppBarLayout.setBackgroundColor(typedValue.data)
                }
                // An explicit darkStatusBarText wins; otherwise the background's own lightness
                // decides the status bar text mode.
                isDarkMode = style.darkStatusBarText ?: appBarBackground.isBackgroundLight()

            } else {
                style.appBarColor?.let {
                    mAppBarLayout.setBackgroundColor(it)
                }
                if (style.darkStatusBarText != null) {
                    isDarkMode = style.darkStatusBarText
                }
            }
            // Toolbar styling is applied only while the toolbar is shown.
            if (!style.hideNavBar) {
                val toolbarStyle = style.toolbarStyle
                if (toolbarStyle != null) {
                    val drawable = toolbarStyle.createDrawable(this, true)
                    if (drawable != null) {
                        mToolbar.background = drawable
                    } else {
                        val typedValue = TypedValue()
                        theme.resolveAttribute(
                            androidx.appcompat.R.attr.colorPrimary,
                            typedValue,
                            true
                        )
                        mToolbar.setBackgroundColor(typedValue.data)
                    }
                    // A tint colors the title and replaces the navigation icon with a freshly
                    // tinted back icon. This installs the back icon whether or not one was shown
                    // before, including on a home page.
                    toolbarStyle.tintColor?.let {
                        mToolbar.navigationIcon?.setTint(it)
                        mTitleTextView.setTextColor(it)
                        val backIcon = ContextCompat.getDrawable(this, R.drawable.qyt_mini_app_nav_back)!!
                        backIcon.setBounds(0, 0, backIcon.intrinsicWidth, backIcon.intrinsicHeight)
                        backIcon.setTint(it)
                        mToolbar.navigationIcon = backIcon
                    }
                    toolbarStyle.fontSize?.let {
                        // Sizes of 10 or below are ignored. For example, 16 gives a 16sp title,
                        // since TextView.textSize is set in sp.
                        if (it > 10F) {
                            mTitleTextView.textSize = it.toFloat()
                        }
                    }
                } else {
                    style.appBarColor?.let {
                        mToolbar.setBackgroundColor(it)
                    }
                }
            }
        }
    }

    /**
     * Builds the root MiniAppFragment from the Intent extras. "url" and "title" are read with !!,
     * so a starter that omits either throws here.
     */
    private fun getFragment(config: WebConfig?): Fragment {
        val sessions = intent.getStringExtra("sessions")
        val url = intent.getStringExtra("url")!!
        val app = intent.getParcelableExtra<DBMiniApp>("app")
        val appUrl = intent.getStringExtra("app_url")
        val extra = intent.getBundleExtra("extra")
        val fragment = if (app != null) {
            MiniAppFragment.getInstance(
                url,
                app,
                config,
                sessions,
                isHomePage,
                appUrl,
                extra
            )
        } else {
            MiniAppFragment.getInstance(
                url,
                config,
                sessions,
                isHomePage,
                appUrl,
                extra
            )
        }
        val title = intent.getStringExtra("title")!!
        fragment.pageTitle = title
        fragment.setOnNavigator(object : AppWebFragment.OnNavigatorListener {
            override fun onReceiveTitle(title: String?) {
                // Titles longer than 10 characters are cut to their first 10 plus "...". For
                // example, "Order details page" becomes "Order deta...", while a 10-character
                // title is kept as it is.
                val pageTitle = if (title != null && title.length > 10) {
                    String.format("%s...", title.substring(0, 10))
                } else {
                    title ?: ""
                }
                // This calls the overridden setTitle, which writes to mTitleTextView rather than
                // to the framework title.
                setTitle(pageTitle)
                fragment.pageTitle = pageTitle
                log.e(false, "【MiniAppActivity】title is :${pageTitle}")
                //小程序内部设置title, 系统导航栏以app名称为主
                if (!MiniApp.instance.protocol.fragmentMode) {
                    mTitleTextView.text = pageTitle
                }
            }
        })
        return fragment
    }

    /**
     * 获取状态栏的高度
     * @param context Context
     * @return Int
     */
    private fun getStatusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the platform dimen is absent, and getDimensionPixelSize(0)
        // then throws rather than returning 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    private fun quitBackground() {
        finish()
    }

    private fun setTitleCenter(toolbar: Toolbar) {
        try {
            toolbar.title = (Utility.getAppName(this))
            // Reaches Toolbar's private title view through reflection. Any failure, such as a
            // renamed field, is only printed, and the toolbar keeps its default title layout.
            val f = Toolbar::class.java.getDeclaredField("mTitleTextView")
            f.isAccessible = true
            val mTitleTextView = f[toolbar] as? TextView
            mTitleTextView?.setTextColor(Color.BLACK)
            mTitleTextView?.gravity = Gravity.CENTER
            val layoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.marginStart = 0
            layoutParams.marginEnd = 0
            mTitleTextView?.layoutParams = layoutParams
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Created lazily; it must see onCreate before most of its forwarded calls are used.
     */
    private val mDelegate: SupportActivityDelegate by lazy {
        SupportActivityDelegate(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The delegate sees each touch first, and a true result consumes the event before the
        // normal view dispatch runs.
        return mDelegate.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev)
    }

    /**
     * Toggles both this page's own swipe-back and the related swipe effect together.
     */
    fun enableSwipeBack(enable: Boolean) {
        SwipeBackHelper.getCurrentPage(this)
            .setSwipeBackEnable(enable)
            .setSwipeRelateEnable(enable)
    }

    override fun extraTransaction(): ExtraTransaction {
        return mDelegate.extraTransaction()
    }

    override fun getFragmentAnimator(): FragmentAnimator {
        return mDelegate.getFragmentAnimator()
    }

    override fun getSupportDelegate(): SupportActivityDelegate {
        return mDelegate
    }

    override fun onBackPressed() {
        mDelegate.onBackPressed()
    }

    override fun onBackPressedSupport() {
        mDelegate.onBackPressedSupport()
    }

    /**
     * The order matters here: the layout is set before the lazy views resolve, and the delegate's
     * onCreate follows super. The EventBus registration is paired with the unregister in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mini_app)
        mDelegate.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        WebView.setWebContentsDebuggingEnabled(MiniApp.instance.protocol.enableWebContentsDebugging)

        setSupportActionBar(mToolbar)

        //处理点击导航栏回退按钮时的处理
        mToolbar.setNavigationOnClickListener {
            // 判断是否有Fragment，有则出栈，反之销毁当前的Activity
            if (supportFragmentManager.backStackEntryCount > 0) {
                // This follows the same rule as the back key in onKeyDown: pop a pushed page if
                // one exists, otherwise close the activity.
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }

        // Every page enables swipe-back first; the branch below then narrows this per page type.
        SwipeBackHelper.onCreate(this)
        SwipeBackHelper.getCurrentPage(this)
            .setSwipeBackEnable(true)
            .setSwipeRelateEnable(true)
            .setSwipeEdgePercent(0.2f)
            .setSwipeRelateOffset(300)

        if (isHomePage) {
            // Home pages show no navigation icon and cannot be swiped away. Their app bar is also
            // hidden unless the protocol asks to show the main app's navbar.
            mToolbar.navigationIcon = null
            //禁止侧滑
            enableSwipeBack(false)
            if (!MiniApp.instance.protocol.showMainAppNavbar) {
                mAppBarLayout.visibility = View.GONE
            }
        } else {
            mToolbar.setNavigationIcon(R.drawable.qyt_mini_app_nav_back)
            mAppBarLayout.visibility = View.VISIBLE
            //faked mode 不支持侧滑效果
            enableSwipeBack(!MiniApp.instance.protocol.fragmentMode)
        }

        val extra = intent.getBundleExtra("extra")
        val config = intent.getParcelableExtra<WebConfig>("config")
        // A "navBar" PageStyle in the extra Bundle takes priority; the WebConfig's
        // showNavigationBar is used only when that style is absent.
        val pageStyle = if (extra == null) null else extra.getParcelable<PageStyle>("navBar")
        val toolbarStyle = if (pageStyle == null) {
            //如果未通过PageStyle配置导航栏样式，则使用WebConfig
            config?.showNavigationBar()
        } else {
            pageStyle
        }
        if (toolbarStyle != null) {
            //动态更改导航栏样式
            changePageStyle(toolbarStyle)
        } else if (config != null) {
            //如果没有样式，可通过WebConfig来控制是否显示
            mAppBarLayout.visibility =
                if (config.showNavigationBar()?.hideAppBar == false) View.GONE else View.VISIBLE
        }

        // In fragmentMode, the Intent title is not applied here and is left to the fragment.
        if (!MiniApp.instance.protocol.fragmentMode) {
            title = intent.getStringExtra("title")
        }
        // On recreation the restored "root" fragment is kept instead of being replaced by a new
        // one.
        if (savedInstanceState == null) {
            val fragment = getFragment(config)
            //监听任务栈内返回事件改变navigation
            supportFragmentManager.addOnBackStackChangedListener {
                // Entries come only from pushFragment, whose name is used as the entry name. For
                // example, with two pushed pages, count is 2 and the title becomes the second
                // page's name; at 0 the root's Intent title and the bare home toolbar come back.
                var count = supportFragmentManager.backStackEntryCount
                log.e(false, "【MiniAppActivity】back stack changed: $count")
                if (count > 0) {                                //Fragment页面
                    mToolbar.setNavigationIcon(R.drawable.qyt_mini_app_nav_back)
                    title = supportFragmentManager.getBackStackEntryAt(count - 1).name
                } else {                                        //主页面
                    mToolbar.navigationIcon = null
                    title = intent.getStringExtra("title")
                }
            }

            // commitNow attaches the root synchronously and without a back-stack entry, so a count
            // of 0 always means the root page is showing.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_framelayout, fragment, "root")
                .commitNow()
        }
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return mDelegate.onCreateFragmentAnimator()
    }

    /**
     * The unregister mirrors the register in onCreate, so no logout event reaches an activity that
     * has been destroyed.
     */
    override fun onDestroy() {
        SwipeBackHelper.onDestroy(this)
        EventBus.getDefault().unregister(this)
        mDelegate.onDestroy()
        super.onDestroy()
    }

    @Subscriber(tag = EVENT_CLOSE_TASK, mode = ThreadMode.MAIN)
    fun onEventCloseTask(close: Boolean) {
        log.e(false, "【MiniAppActivity】user logout <<<<<<--------")
        // The protocol's logout hook runs with this activity before it finishes.
        MiniApp.instance.protocol.onUserLogout(this)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks the back key as handled here, so the stack is popped or the
        // activity is finished by this code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 判断是否有Fragment，有则出栈，反之销毁当前的Activity
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                quitBackground()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mDelegate.onPostCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        //框架模式 动态栏高度 隐藏时动态恢复状态栏文字颜色
        if (!MiniApp.instance.protocol.fragmentMode) {
            // Reapplied on every resume from the stored isDarkMode; fragmentMode leaves the status
            // bar alone.
            setStatusBarTextMode(isDarkMode)
        }
    }

    override fun post(runnable: Runnable?) {
        mDelegate.post(runnable)
    }

    /**
     * 动态启动一个MiniAppFragment,可获取页面信息Title
     * @param fragment MiniAppFragment
     */
    fun pushFragment(fragment: MiniAppFragment, name: String, router: String) {
        // Titles from the page are truncated the same way as in getFragment, but here they always
        // go through setTitle, with no fragmentMode check.
        fragment.setOnNavigator(object : AppWebFragment.OnNavigatorListener {
            override fun onReceiveTitle(title: String?) {
                val pageTitle = if (title != null && title.length > 10) {
                    String.format("%s...", title.substring(0, 10))
                } else {
                    title ?: ""
                }
                setTitle(pageTitle)
                fragment.pageTitle = pageTitle
            }
        })
        fragment.pageTitle = name
        // add, rather than replace, keeps the earlier page underneath. The page slides in from the
        // right and slides out to the right when popped, and commit is asynchronous, so the
        // listener fires after this method returns.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                0,
                0,
                R.anim.slide_out_right
            )
            .addToBackStack(name)
            .add(R.id.container_framelayout, fragment, router)
            .commit()
    }

    override fun setFragmentAnimator(fragmentAnimator: FragmentAnimator) {
        mDelegate.setFragmentAnimator(fragmentAnimator)
    }

    /**
     * 延迟修改状态栏文字颜色
     * @param isDark Boolean
     */
    fun setStatusBarTextMode(isDark: Boolean) {
        // After 100 ms, true calls StatusBarUtil.setLightMode and false calls setDarkMode,
        // matching isDarkMode's meaning of a light bar background.
        mHandler.postDelayed({
            if (isDark) {
                StatusBarUtil.setLightMode(this)
            } else {
                StatusBarUtil.setDarkMode(this)
            }
        }, 100)
    }

    override fun setTitle(title: CharSequence?) {
        // The framework title is bypassed; every title assignment in this class ends up in the
        // custom toolbar TextView.
        mTitleTextView?.text = title
    }

    /**
     * 重新启动并设置MiniAppActivity的导航栏样式
     * @param style PageStyle
     */
    fun updatePageStyle(style: PageStyle) {
        // changePageStyle may rewrite isDarkMode, so the status bar mode is reapplied right after
        // it.
        changePageStyle(style)
        //导航栏模式下动态设置导航栏颜色需要重新设置状态栏文字颜色
        setStatusBarTextMode(isDarkMode)
    }

}
