/*
 * Serializable, so it can be put in an Intent extra, and each field starts at zero or null.
 */
package com.valnerix.miniapp.chrome

import java.io.Serializable

/**
 * What AppActionActivity is started for: [action] 1 asks for [permissions], 5 runs the chooser
 * intent; [fromIntention] comes back with the permission answer.
 */
class Action : Serializable {
    var action: Int = 0
    var permissions: Array<String>? = null
    var fromIntention: Int = 0
}
