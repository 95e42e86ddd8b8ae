/*
 * Immutable record pairing a page id with a key and a nullable value.
 */
package com.valnerix.miniapp.component

data class WebSessionEvent(
    val pageId: String,
    val key: String, //数据key
    val value: String?
) {
    companion object {
        const val EVENT_NAME = "com.braronix.qyt.event.WebSession.sync"
    }
}
