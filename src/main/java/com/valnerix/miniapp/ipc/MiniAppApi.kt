/*
 * Declares callbacks for host-level events: company switch, logout, login, debug mode changes of
 * the mini program framework, and the end of application startup.
 */
package com.valnerix.miniapp.ipc

interface MiniAppApi {
    /**
     * 企业切换事件
     */
    fun onCompanySwitch()

    /**
     * 注销事件
     */
    fun onUserLogout()

    /**
     * 登录成功事件
     */
    fun onUserLogin()

    /**
     * 小程序框架debug模式配置改变事件
     */
    fun onWebConfigChanged(debuggable:Boolean)

    /**
     * Application启动完成事件
     */
    fun onEnterMain()
}
