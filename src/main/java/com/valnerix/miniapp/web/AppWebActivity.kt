/*
 * Hosts web pages as fragments inside an activity with a toolbar. The companion start methods pack
 * url, title, config and either headers or sessions into intent extras. onCreate builds the root
 * fragment from those extras through getFragment and commits it synchronously. openNext stacks
 * further pages on the back stack, named by their title, and a back stack listener restores the
 * toolbar title from the top entry, or from the intent's title when the stack is empty. Back
 * presses go to the topmost fragment before anything is popped or the activity closes.
 */
package com.valnerix.miniapp.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.valnerix.miniapp.R
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.keyboard.WebViewKeyBoardListener

open class AppWebActivity : AppCompatActivity() {

    val mToolbar: Toolbar by lazy { findViewById(R.id.toolbar) }

    private val mLineView: View by lazy { findViewById(R.id.view_line) }

    private val mFinishImageView: View? by lazy { findViewById(R.id.iv_finish) }

    private val mTitleTextView: TextView? by lazy { findViewById(R.id.toolbar_title) }

    val mMoreImageView: ImageView by lazy { findViewById(R.id.iv_more) }

    private val mAppBarLayout: AppBarLayout by lazy { findViewById(R.id.appBarLayout) }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(context: Context): Int {
        val resourceId: Int = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
        return context.getResources().getDimensionPixelSize(resourceId)
    }


    /**
     * When entries exist, the reversed list puts the most recently added fragment first; the stack
     * is popped only if that fragment declines the press. With no entries, the first
     * AppWebFragment decides, and only an explicit false leaves the activity; if none is found,
     * the press does nothing.
     */
    private fun judgeBack() {
        val fragments: List<Fragment?> = supportFragmentManager.fragments.reversed()
        //判断是否有子fragment
        if (supportFragmentManager.backStackEntryCount > 0) {
            if (!(fragments.first() as AppWebFragment).onBackPressed()) {
                supportFragmentManager.popBackStack()
            }
            return
        }
        //判断父fragment
        if (fragments.filterIsInstance<AppWebFragment>().firstOrNull()
                ?.onBackPressed() == false
        ) {
            super.onBackPressed()
        }

    }

    override fun onBackPressed() = judgeBack()

    /**
     * Routes every close through finishAndRemoveTask, so each exit removes the task and plays the
     * same animation.
     */
    override fun finish() {
        finishAndRemoveTask()
    }

    override fun finishAndRemoveTask() {
        super.finishAndRemoveTask()
        // Applied after finishing: there is no enter animation, and the closing screen slides out
        // to the bottom.
        overridePendingTransition(0, R.anim.slide_bottom_out)
    }

    /**
     * The url extra must be present. A headers extra of any other type becomes null through the
     * safe cast. Titles over 10 characters are cut: a 12-character title shows its first 10 plus
     * "...", while one of exactly 10 stays whole.
     */
    open fun getFragment(): Fragment {
        return AppWebFragment.getInstance(
            url = intent.getStringExtra("url")!!,
            config = intent.getParcelableExtra("config"),
            headers = intent.getSerializableExtra("headers") as? HashMap<String, String>,
            sessions = intent.getStringExtra("sessions")
        ).apply {
            setOnNavigator(object : AppWebFragment.OnNavigatorListener {
                override fun onReceiveTitle(title: String?) {
                    this@AppWebActivity.title = if ((title?.length ?: 0) > 10)
                        "${title?.substring(0, 10)}..." else title
                }
            })
        }
    }


    open fun getLayoutResource() = R.layout.activity_main_web_app


    override fun getRequestedOrientation(): Int {
        return super.getRequestedOrientation()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResource())
        setSupportActionBar(mToolbar)
        title = intent.getStringExtra("title")
        WebViewKeyBoardListener.getInstance(this).register()
        // Uses the status bar height as the app bar's top padding, so the toolbar sits below the
        // status bar while the other paddings are kept.
        getStatusBarHeight(this).apply {
            mAppBarLayout.setPadding(
                mAppBarLayout.paddingLeft,
                this,
                mAppBarLayout.paddingRight,
                mAppBarLayout.paddingBottom
            )
        }
        mToolbar.setNavigationOnClickListener { onBackPressed() }
        mFinishImageView?.setOnClickListener { finishAndRemoveTask() }
        val fragment: Fragment = getFragment()
        // The root fragment is committed without addToBackStack, so this listener fires only for
        // pages added by openNext and for their pops.
        supportFragmentManager.addOnBackStackChangedListener {
            title =
                supportFragmentManager.takeIf { it.backStackEntryCount > 0 }
                    ?.let { it.getBackStackEntryAt(it.backStackEntryCount - 1).name }
                    ?: intent.getStringExtra("title")

        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_framelayout, fragment, "root")
            .commitNow()
    }

    /**
     * The title is both the back stack entry name and the fragment tag, which lets the listener in
     * onCreate restore it on pop. The add keeps lower pages alive beneath the new one. The new
     * page slides in from the right and slides back out to the right when popped. The commit runs
     * asynchronously.
     */
    fun openNext(title: String, url: String, config: WebConfig?) {
        val fragment: Fragment = AppWebFragment.getInstance(
            url = url,
            config = config,
            headers = null,
            sessions = null
        ).apply {
            setOnNavigator(object : AppWebFragment.OnNavigatorListener {
                override fun onReceiveTitle(title: String?) {
                    this@AppWebActivity.title = if ((title?.length ?: 0) > 10)
                        "${title?.substring(0, 10)}..." else title
                }
            })
        }
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                0, 0,
                R.anim.slide_out_right
            )
            .addToBackStack(title)
            .add(R.id.container_framelayout, fragment, title)
            .commit()
    }

    /**
     * Mirrors every title change into the toolbar's title view when the layout provides one.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        mTitleTextView?.let {
            it.text = title
        }
    }

    /**
     * Of the three modes, only MODE_OPEN is written by the start methods.
     */
    companion object {
        const val MODE_OPEN = 0x1
        const val MODE_PAGE = 0X2
        const val MODE_CONTENT = 0x3

        /**
         * 启动小程序
         *
         * @param url : 小程序的url
         */
        fun start(
            context: Context,
            title: String,
            url: String,
            config: WebConfig?,
            sessions: String?
        ) {
            // This overload sends sessions but no headers. The config extra is added only when it
            // is non-null.
            val intent = Intent(context, AppWebActivity::class.java)
            config?.also {
                intent.putExtra("config", config)
            }
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("mode", MODE_OPEN)
            intent.putExtra("sessions", sessions)
            context.startActivity(intent)
        }

        /**
         * 启动小程序
         *
         * @param url     : 小程序的url
         * @param headers : 请求头
         * @param config  : 配置参数
         */
        fun start(
            context: Context,
            title: String,
            url: String,
            headers: HashMap<String, String>?,
            config: WebConfig?
        ) {
            // This overload sends headers but no sessions. Both headers and config are added only
            // when they are non-null.
            val intent = Intent(context, AppWebActivity::class.java)
            config?.also {
                intent.putExtra("config", config)
            }
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            headers?.also {
                intent.putExtra("headers", headers)
            }
            intent.putExtra("mode", MODE_OPEN)
            context.startActivity(intent)
        }
    }
}
