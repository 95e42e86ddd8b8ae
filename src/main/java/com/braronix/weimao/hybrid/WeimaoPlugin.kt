package com.braronix.weimao.hybrid

import com.valnerix.miniapp.plugins.BaseAppPlugin

/**
 * The app plugin of the mini app's bridge (MiniAppWebConfig makes it by its no-arg constructor).
 */
class WeimaoPlugin : BaseAppPlugin()
