/*
 * Holds the settings a mini app page is built from: host rules, the app record, an optional plugin
 * class and a page style. It hands them to AppWebConfig and writes them to a Parcel so the config
 * can be passed between Android components. The plugin class is instantiated by reflection on each
 * appPlugin call, while the system plugin is created once and reused. writeToParcel and CREATOR
 * must handle the fields in the same order.
 */
package com.valnerix.miniapp.component

import android.os.Parcel
import android.os.Parcelable
import com.valnerix.miniapp.AppWebConfig
import com.valnerix.miniapp.config.AppPlugin
import com.valnerix.miniapp.config.PageStyle
import com.valnerix.miniapp.db.DBMiniApp
import com.valnerix.miniapp.plugins.MiniAppPlugin

/**
 * 默认 小程序配置,允许 子类进行重写操作
 */
open class MiniAppWebConfig constructor(
        @Transient private val hostRules: String, private var app: DBMiniApp?,
        private var appPluginCls: Class<out AppPlugin>? = null,
        private val pageStyle: PageStyle? = null,
) : AppWebConfig(hostRules) {

    private var mAppPlugin: AppPlugin? = null

    private var mPlugin: MiniAppPlugin? = null

    /**
     * newInstance needs a public no-argument constructor and gives a fresh object on each call;
     * the result is null when no class is set.
     */
    override fun appPlugin(): AppPlugin? = mAppPlugin ?: appPluginCls?.newInstance()

    /**
     * Later appPlugin calls and writeToParcel both use this class.
     */
    fun registerPlugin(plugin: Class<out AppPlugin>) {
        appPluginCls = plugin
    }

    override fun showNavigationBar(): PageStyle? = pageStyle

    /**
     * Created on the first call, then the same instance is returned.
     */
    override fun systemPlugin(): AppPlugin {
        if (mPlugin == null) {
            mPlugin = MiniAppPlugin()
        }
        return mPlugin!!
    }

    /**
     * Field order must match createFromParcel: hostRules, app, plugin class, presence flag, then
     * pageStyle.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(hostRules)
        out.writeParcelable(app, flags)
        // A Class is serializable, so the plugin type is sent by reference and must be loadable
        // where the parcel is read.
        out.writeSerializable(this.appPluginCls)
        // The flag lets createFromParcel tell a missing style from one written inline by
        // PageStyle's own writeToParcel.
        if (this.pageStyle == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.pageStyle.writeToParcel(out, flags)
        }
    }

    companion object {

        /**
         * 获取 默认 的应用配置包装,该对象允许 使用者自定义实现 子类并进行属性赋值使用
         */
        fun getMiniAppConfig(
                app: DBMiniApp?,
                appPluginClz: Class<out AppPlugin>? = null,
                pageStyle: PageStyle? = null
        ): MiniAppWebConfig {
            // "{}" gives an empty JSON object as the host rules.
            return MiniAppWebConfig(
                    hostRules = "{}",
                    app = app,
                    appPluginCls = appPluginClz,
                    pageStyle = pageStyle
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MiniAppWebConfig> = object : Parcelable.Creator<MiniAppWebConfig> {
            override fun createFromParcel(parcel: Parcel): MiniAppWebConfig {
                val hostRules = parcel.readString()
                // This class's loader is passed so that DBMiniApp can be resolved while
                // unparcelling.
                val app = parcel.readParcelable<DBMiniApp>(MiniAppWebConfig::class.java.classLoader)
                val appPluginCls = parcel.readSerializable() as Class<out AppPlugin>?
                val pageStyle = if (parcel.readInt() == 0) null else PageStyle.CREATOR.createFromParcel(parcel)
                return MiniAppWebConfig(
                        hostRules = hostRules!!,
                        app = app,
                        appPluginCls = appPluginCls,
                        pageStyle = pageStyle
                )
            }

            // Required by Parcelable for typed arrays; every slot starts as null.
            override fun newArray(size: Int): Array<MiniAppWebConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
