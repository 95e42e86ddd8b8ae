/*
 * Debug settings screen with two switches that write debug mode and WebView debugging into
 * Configure. The debug-mode switch also updates the logger and offers to restart the app.
 */
package com.braronix.weimao

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valnerix.miniapp.utils.Extension.safeClick
import com.braronix.weimao.component.Configure
import com.braronix.weimao.databinding.ActivityBuildBinding
import com.zzwx.log.log
import kotlin.system.exitProcess

/**
 * 调试开关页面：切换调试模式与 WebView 调试
 */
class BuildActivity : AppCompatActivity() {

    private var _binding: ActivityBuildBinding? = null
    private val binding get() = _binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityBuildBinding.inflate(layoutInflater)
        setContentView(binding.root)


        binding.toolbar.setNavigationOnClickListener {
            it.safeClick()
            finish()
        }



        // Initial states are set before the listeners are attached, so opening the screen neither
        // stores values nor pops up the restart dialog.
        binding.debugSwitch.isChecked = Configure.isDebugMode
        binding.webviewDebugSwitch.isChecked = Configure.isWebViewDebugging

        binding.debugSwitch.setOnCheckedChangeListener { _, isChecked ->
            Configure.isDebugMode = isChecked
            log.setDebug(isChecked)
            showSwitch()
        }
        binding.webviewDebugSwitch.setOnCheckedChangeListener { _, isChecked ->
            Configure.isWebViewDebugging = isChecked
            // Takes effect at once for every WebView in the process, besides being stored in
            // Configure.
            WebView.setWebContentsDebuggingEnabled(isChecked)
        }


    }

    private fun showSwitch() {
        // The positive button ends the process with exit code 0, and the negative one only
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("环境切换")
            .setMessage("需要重启App都会生效！")
            .setPositiveButton("退出应用") { _, _ -> exitProcess(0) }
            .setNegativeButton("一会再说", null).create().show()
    }

}
