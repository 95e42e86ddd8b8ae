/*
 * Shows an agreement document in a WebView. The companion starters each build an Intent that
 * carries the page url, a toolbar title and a mode, and onCreate reads the url and title back from
 * those extras. The view binding is created in onCreate, and the WebView is destroyed in
 * onDestroy, so the page lives as long as the activity does.
 */
package com.braronix.weimao

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.valnerix.miniapp.utils.Extension.safeClick
import com.braronix.weimao.component.Constant
import com.braronix.weimao.databinding.ActivityAgreementBinding

/**
 * 展示服务协议、隐私政策等协议页面
 */
class AgreementActivity : AppCompatActivity() {

    companion object {

        private const val MODE_PRIVACY = 0
        private const val MODE_SERVICE = 1
        private const val MODE_AGREEMENT = 2
        private const val MODE_READER = 3


        /**
         * Every starter puts the same three extra keys, and onCreate relies on "url" being among
         * them.
         */
        fun startServer(context: Context) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", Constant.AGREEMENT_SERVICE)
            intent.putExtra("name", "服务协议")
            intent.putExtra("mode", MODE_SERVICE)
            context.startActivity(intent)

        }

        fun startPrivacy(context: Context) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", Constant.AGREEMENT_PRIVACY)
            intent.putExtra("name", "隐私政策")
            intent.putExtra("mode", MODE_PRIVACY)
            context.startActivity(intent)
        }

        fun startAgreement(context: Context, title: String, url: String) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("name", title)
            intent.putExtra("mode", MODE_AGREEMENT)
            context.startActivity(intent)
        }
    }

    private var _binding: ActivityAgreementBinding? = null
    /**
     * Throws if read before onCreate assigns _binding, so every binding access happens from
     * onCreate onward.
     */
    private val binding get() = _binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityAgreementBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // A missing "name" extra gives null, which leaves the title text empty.
        binding.title.text = intent.getStringExtra("name")

        binding.toolbar.setNavigationOnClickListener {
            it.safeClick()
            finish()
        }

        val webSettings: WebSettings = binding.webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // Pages are scaled to fit the screen width, and scripts are turned off.
        webSettings.javaScriptEnabled = false

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }
        }

        // The non-null assertion throws when the activity is launched without a "url" extra, for
        // example from an Intent that none of the starters above built.
        val openUrl = intent.getStringExtra("url")!!
        binding.webView.loadUrl(openUrl)

    }


    override fun onDestroy() {
        super.onDestroy()
        binding.webView.destroy()
    }


}
