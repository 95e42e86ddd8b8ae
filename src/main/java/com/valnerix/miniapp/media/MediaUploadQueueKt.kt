@file:JvmName("MediaUploadQueueKt")

package com.valnerix.miniapp.media

import android.net.Uri

import com.valnerix.miniapp.MiniApp
import com.valnerix.miniapp.utils.Extension

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun Uri.getMd5(): String? =
    MiniApp.app.contentResolver.openInputStream(this)?.use { input ->
        val digester = MessageDigest.getInstance("MD5")
        // Hashes in 1 MiB chunks so a large video is never held in memory whole.
        val bytes = ByteArray(1 shl 20)
        var read = input.read(bytes, 0, bytes.size)
        while (read != -1) {
            digester.update(bytes, 0, read)
            read = input.read(bytes, 0, bytes.size)
        }
        digester.digest()
    }?.let { Extension.Digest.getHexString(it) }
