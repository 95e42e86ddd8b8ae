/*
 * Holds one host's page flags plus its list of interceptor rules.
 */
package com.valnerix.miniapp.config

import java.io.Serializable

data class AppHostConfig(val enableHeader: Boolean, val enableComposeUrl: Boolean, val newPage: Boolean, val interceptors: ArrayList<WebInterceptor>):Serializable
