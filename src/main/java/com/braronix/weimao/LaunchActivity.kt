/*
 * Runs the launch screen and picks the startup path. On a first launch it shows a three-page guide
 * pager whose buttons open the privacy dialog. On later launches it runs an upgrade check if
 * privacy was accepted, or shows the dialog if not. Each path reaches prepare(), which registers
 * mObserver and asks the mini-app protocol to check for an upgrade. The observer's callbacks call
 * next(), which either opens MainActivity with a fixed page style or starts one-key login.
 */
package com.braronix.weimao

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.db.DBMiniAppPackage
import com.valnerix.miniapp.manager.MiniAppManager
import com.valnerix.miniapp.manager.MiniAppObserver
import com.sdsmdg.tastytoast.TastyToast
import com.braronix.weimao.base.BaseSharePreference
import com.braronix.weimao.component.Configure
import com.braronix.weimao.component.Constant
import com.braronix.weimao.hybrid.WeimaoPlugin
import com.braronix.weimao.ui.login.LoginActivity
import com.braronix.weimao.ui.login.OneKeyLogin
import com.braronix.weimao.ui.login.SyncTokenActivity
import com.braronix.weimao.utils.Upgrade
import com.braronix.weimao.view.CubePager
import com.braronix.weimao.view.CubePagerAdapter
import org.json.JSONObject

@Suppress("PrivatePropertyName", "LocalVariableName", "PropertyName")
class LaunchActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; the guide buttons hide it.
     */
    lateinit var mCubePager: CubePager
    /**
     * Holds the drawable resource ids that addPics adds and that PicAdapter displays.
     */
    var mPicList = mutableListOf<Int>()
    var index = 0
    /**
     * Bound to the main looper, so checkRunnable and its removal run on the UI thread.
     */
    val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * removeCallbacks matches by identity, so this single instance is what gets both posted and
     * cancelled.
     */
    @JvmField
    val checkRunnable = Runnable {
        prepare()
    }

    /**
     * Lazy, so prepare(), next() and onDestroy() all register or unregister the same instance.
     */
    private val mObserver by lazy {
        object : MiniAppObserver {
            /**
             * Moves to the UI thread and reads the manager's current mini app; if it is null,
             * nothing happens and the screen stays.
             */
            override fun noNeedUpdate() {
                runOnUiThread {
                    val miniApp = MiniAppManager.getManager().miniApp
                    if (miniApp != null) {
                        next(miniApp)
                    }
                }
            }

            override fun onDownloadPackage(appPackage: DBMiniAppPackage) {

            }

            override fun onUpgrade(app: DBMiniApp) {
                TastyToast.makeText(
                    this@LaunchActivity,
                    "${app.app_name}已更新！",
                    TastyToast.LENGTH_SHORT,
                    TastyToast.SUCCESS
                ).show()
                next(app)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
        mCubePager = findViewById(R.id.cubePager)
        // A missing key defaults to true, so it counts as a first launch. The key is written false
        // at once, so the guide shows only once even if the user leaves early.
        val firstOpen = BaseSharePreference.getInstance().getBoolean(Constant.SPKEY.FIRST_OPEN, true)
        if (firstOpen) {
            mCubePager.visibility = View.VISIBLE
            initGuideView()
            BaseSharePreference.getInstance().putBoolean(Constant.SPKEY.FIRST_OPEN, false)
        } else {
            mCubePager.visibility = View.GONE
            // A user who agrees later in the dialog reaches prepare() directly, without the
            // upgrade check.
            if (Configure.isUserAgreePrivacy) {
                checkUpdate()
            } else {
                showAgreement()
            }
        }
    }

    /**
     * Reads the first count entries of R.array.pictures, where a missing entry yields 0. recycle()
     * releases the TypedArray.
     */
    private fun addPics(count: Int) {
        val array = resources.obtainTypedArray(R.array.pictures)
        for (i in 0 until count) {
            mPicList.add(array.getResourceId(i, 0))
        }
        array.recycle()
    }

    fun initGuideView() {
        // Three pictures, matching positions 0 to 2 handled in PicAdapter.
        addPics(3)
        val mAdapter = PicAdapter(this, mPicList)
        mCubePager
            .setWith3D(true)
            .setAutoMove(true)
            .setMaxRotate(22f)
            .setInterval(400000L)
            .setDuration(2000)
            .setAdapter(mAdapter)
    }

    fun checkUpdate() {
        // A failed check answers nothing; prepare() then runs once this wait is over.
        mHandler.postDelayed(checkRunnable, 3000)
        // Each named outcome cancels the fallback, and onAfter then calls prepare(). If the check
        // ends after 1 s, the runnable is removed and prepare runs once. If nothing answers within
        // 3 s, the runnable runs it.
        Upgrade(this).update {
            noNewApp { mHandler.removeCallbacks(checkRunnable) }
            newVersion { mHandler.removeCallbacks(checkRunnable) }
            finish { mHandler.removeCallbacks(checkRunnable) }
            nextCheck { mHandler.removeCallbacks(checkRunnable) }
            onPermissionDenied { mHandler.removeCallbacks(checkRunnable) }
            onAfter {
                prepare()
            }
        }
    }

    fun showAgreement() {
        val dialog = PrivacyGuideDialog()
        // Declining does nothing here. On agreement, register() runs before the flag is stored and
        // prepare() is called.
        dialog.setOnPrivacyCallback { isAgree ->
            if (isAgree) {
                (application as WeimaoApp).register()
                Configure.isUserAgreePrivacy = true
                prepare()
            }
        }
        dialog.show(supportFragmentManager, "privacy")
    }

    @Synchronized
    internal fun prepare() {
        MiniAppManager.getManager().register(mObserver)
        MiniApp.getInstance().protocol.checkAppUpgrade()
    }

    private fun oneKeyLogin(app: DBMiniApp) {
        OneKeyLogin(this, true)
            .login {
                auth {
                    // The token and the target app are handed to SyncTokenActivity.
                    success { context, token ->
                        SyncTokenActivity.loginOneKey(context, token, app)
                    }
                    error {
                        // Returns true only for that one error code.
                        it == "700000"
                    }
                }
                authPage {
                    onShow {
                        // Finishes this activity 200 ms after the auth page appears, with a
                        // fade-in transition.
                        Handler(Looper.getMainLooper()).postDelayed({
                            finish()
                            overridePendingTransition(R.anim.abc_fade_in, 0)
                        }, 200)
                    }
                    // If the auth page fails, the user goes to LoginActivity for the same app.
                    onError {
                        LoginActivity.launch(this@LaunchActivity, app)
                        finish()
                    }
                }
            }
    }

    internal fun next(app: DBMiniApp) {
        // Unregistering first keeps later observer callbacks from calling next() again.
        MiniAppManager.getManager().unregister(mObserver)
        if (Configure.user != null) {
            // Hides both bars and describes a flat app bar gradient through two colors, their
            // offsets and an angle of 0. PageStyle.from converts this with a null second argument.
            val params = JSONObject().apply {
                put("hideNavBar", true)
                put("hideAppBar", true)
                put("appBarColor", "#0883f9")
                put("appBar", JSONObject().apply {
                    put("type", "flat")
                    put("colors", "#239bff,#017df7")
                    put("offsets", "0,1")
                    put("angle", 0)
                })
            }
            val style = PageStyle.from(params, null)
            MainActivity.startApp(this, app,
                MiniAppWebConfig.getMiniAppConfig(
                    app,
                    WeimaoPlugin::class.java,
                    style
                ))
        } else {
            oneKeyLogin(app)
        }

    }

    override fun onDestroy() {
        // Covers leaving the screen before next() has unregistered the observer.
        MiniAppManager.getManager().unregister(mObserver)
        super.onDestroy()
    }


    /**
     * An inner class, so the click handlers can reach mCubePager and showAgreement().
     */
    inner class PicAdapter(mContext: Context, data: List<Int>) :
        CubePagerAdapter<Int>(mContext, data) {
        override fun getItemView(
            position: Int,
            parent: ViewGroup?,
            convertView: View?,
            item: Int?
        ): View {
            // Reuses convertView when given and otherwise inflates without a parent.
            val view =
                convertView ?: LayoutInflater.from(mContext).inflate(R.layout.item_guide, null)
            val itemImage: ImageView = view.findViewById(R.id.itemImg)
            val nextTV: TextView = view.findViewById(R.id.nextTV)
            val skipTV: TextView = view.findViewById(R.id.skipTV)
            // A null item throws here.
            itemImage.setImageResource(item!!)
            // Positions 0 and 1 offer skip and position 2 offers next. Any other position keeps
            // the visibility the view already had.
            when (position) {
                0 -> {
                    skipTV.visibility = View.VISIBLE
                    nextTV.visibility = View.GONE
                }
                1 -> {
                    skipTV.visibility = View.VISIBLE
                    nextTV.visibility = View.GONE
                }
                2 -> {
                    skipTV.visibility = View.GONE
                    nextTV.visibility = View.VISIBLE
                }
            }
            // Both buttons hide the pager and the buttons, then open the privacy dialog.
            nextTV.setOnClickListener {
                mCubePager.visibility = View.GONE
                skipTV.visibility = View.GONE
                nextTV.visibility = View.GONE
                showAgreement()
            }
            skipTV.setOnClickListener {
                mCubePager.visibility = View.GONE
                skipTV.visibility = View.GONE
                nextTV.visibility = View.GONE
                showAgreement()
            }

            return view
        }
    }

}
