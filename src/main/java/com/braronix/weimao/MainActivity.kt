/*
 * Hosts a mini app on top of MiniAppActivity and shows the splash layout. startApp launches it
 * with the app record, its name and its entry url passed as extras.
 */
package com.braronix.weimao

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.valnerix.miniapp.MiniAppActivity
import com.valnerix.miniapp.config.WebConfig
import com.valnerix.miniapp.db.DBMiniApp

class MainActivity : MiniAppActivity() {
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        setContentView(R.layout.activity_splash)

    }


    companion object {
        fun startApp(context: Activity, app: DBMiniApp, config: WebConfig?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.run {
                // A null config is left out, so the receiver sees no "config" extra at all.
                if (config != null) {
                    putExtra("config", config)
                }
                putExtra("title", app.app_name)
                putExtra("url", app.entryUrl)
                putExtra("app", app)
                putExtra("isHomePage", true)
                // These flags start a fresh task and clear the existing one, which makes this
                // activity the only one in the back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(this)
                context.overridePendingTransition(R.anim.abc_fade_in, 0)
            }
        }
    }
}
