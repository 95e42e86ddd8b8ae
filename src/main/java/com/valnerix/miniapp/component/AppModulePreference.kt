/*
 * Stores typed values in a tray preference store named by the module. It uses two encodings: JSON
 * through Gson, and Java serialization wrapped in Base64 text. A value must be read back with a
 * reader of the same encoding it was written with. Put methods ignore an empty key and remove the
 * key when given null, and the scalar ones return this so calls can be chained. Readers give the
 * caller's default when the key is absent, but on a decode error some give the default and some
 * give null.
 */
package com.valnerix.miniapp.component

import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valnerix.miniapp.MiniApp
import com.zzwx.log.log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.lang.reflect.ParameterizedType
import net.grandcentrix.tray.TrayPreferences

/**
 * 封装 tray preference
 */
class AppModulePreference constructor(moduleName: String) : TrayPreferences(MiniApp.app, moduleName, 1) {


    /**
     * Reads what putArrayList or putSerializable stored, and an absent key yields a new empty
     * list; the cast is unchecked, so element types are not verified here.
     */
    fun <T : Serializable> getArrayList(key: String): ArrayList<T> {
        return (getSerializable(key, arrayListOf<T>()) as ArrayList<T>)
    }

    /**
     * Reads JSON written by putList or putObject; the reified T lets the element type reach Gson's
     * TypeToken.
     */
    inline fun <reified T : Serializable> getList(key: String): ArrayList<T>? = getTypeObject(key, arrayListOf<T>())

    fun <T> getObject(key: String, type: Class<T>, defVal: T? = null): T? {
        val value = getString(key, null) ?: return defVal

        // Feeds only the log line below, because T is a type variable of this function, so
        // getGenericType yields null here.
        val genericType = object : TypeInstanceGen<T>() {}.getGenericType()
        log.w(false, "【AppModulePreference】access t is : ${genericType}, type: $type")

        return try {
            // Gson decodes with the raw Class only, so generic arguments inside T are not known to
            // it; a JSON null or a parse error gives defVal.
            Gson().fromJson(value, type) ?: defVal
        } catch (e: Exception) {
            defVal
        }
    }

    /**
     * Reverses putSerializable by turning the Base64 text back into bytes and reading one object;
     * an empty name gives null, an absent key gives defValue, and a failed read is logged and
     * gives defValue.
     */
    fun <T> getSerializable(name: String, defValue: T?): T? {
        if (TextUtils.isEmpty(name)) return null
        val str = getString(name, null) ?: return defValue
        val byteArray = Base64.decode(str, Base64.DEFAULT)
        val value: T? = try {
            val bi = ByteArrayInputStream(byteArray)
            val oi = ObjectInputStream(bi)
            oi.use {
                it.readObject()
            } as T?
        } catch (e: Exception) {
            val message = e.message
            log.e(true, "【TeleStorage】$message")
            defValue
        }
        return value
    }

    // Reified: Gson rejects a TypeToken of a bare type variable.
    inline fun <reified T> getTypeObject(key: String, defVal: T? = null): T? {
        // An absent key gives defVal, while a parse exception below gives null.
        val value = this.getString(key, null) ?: return defVal
        log.w(false, "result config str = $value")
        val typeToken: TypeToken<T> = object : TypeToken<T>() {}
        return try {
            val convertValue: T? = Gson().fromJson(value, typeToken.type)
            convertValue ?: defVal
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Takes the TypeToken from the caller so it works without reification; here an absent key
     * gives null, and defVal only replaces a JSON null result.
     */
    fun <T> getTypeTokenObject(
        key: String, type: TypeToken<T>, defVal: T? = null
    ): T? {
        val value = this.getString(key, null) ?: return null
        return try {
            val convertValue: T? = Gson().fromJson(value, type.type)
            convertValue ?: defVal
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Stored with Java serialization, so it must be read with getArrayList rather than getList.
     */
    @Throws(IOException::class)
    fun <T : Serializable> putArrayList(key: String, value: ArrayList<T>) {
        putSerializable(key, value)
    }


    /**
     * Null removes the key, so a later read falls back to the caller's default.
     */
    fun putBoolean(key: String, value: Boolean?): AppModulePreference {
        if (!TextUtils.isEmpty(key)) {
            when (value) {
                null -> remove(key)
                else -> put(key, value)
            }
        }
        return this
    }

    fun putInt(key: String, value: Int?): AppModulePreference {
        if (!TextUtils.isEmpty(key)) {
            when (value) {
                null -> remove(key)
                else -> put(key, value)
            }
        }
        return this
    }

    /**
     * Stored as JSON text, readable with getList or getTypeObject.
     */
    fun <T : Serializable> putList(key: String, value: List<T>?) {
        putObject(key, value)
    }

    /** 存入 Long 类型值。 */
    fun putLong(key: String, value: Long?): AppModulePreference {
        if (!TextUtils.isEmpty(key)) {
            when (value) {
                null -> remove(key)
                else -> put(key, value)
            }
        }
        return this
    }

    fun <T> putObject(key: String, value: T?) {
        if (TextUtils.isEmpty(key)) {
            return
        }
        if (null == value) {
            remove(key)
            return
        }
        // The JSON is stored as a plain string, so getString returns the raw JSON too.
        put(key, Gson().toJson(value))
    }

    @Throws(IOException::class)
    fun putSerializable(name: String, any: Any?) {
        if (TextUtils.isEmpty(name)) {
            return
        }
        if (null == any) {
            remove(name)
            return
        }
        // A value whose object graph is not serializable makes writeObject throw, and the
        // IOException reaches the caller.
        val bo = ByteArrayOutputStream()
        val oo = ObjectOutputStream(bo)
        // use closes the stream, which flushes its buffered bytes before toByteArray reads them.
        oo.use {
            it.writeObject(any)
        }
        val bytes = bo.toByteArray()
        // Encoded with the same Base64.DEFAULT flag that getSerializable decodes with.
        put(name, String(Base64.encode(bytes, Base64.DEFAULT)))
    }

    fun putString(key: String, value: String?): AppModulePreference {
        if (!TextUtils.isEmpty(key)) {
            when (value) {
                null -> remove(key)
                else -> put(key, value)
            }
        }
        return this
    }

    fun <T> setObject(key: String, value: T?) {
        this.putObject(key, value)
    }


    /** 提取解析工具 */
    abstract class TypeInstanceGen<T> {
        @Suppress("UNCHECKED_CAST")
        public fun getGenericType(): Class<T>? {
            val superCls = this.javaClass.genericSuperclass
            log.i(false, "gen type is : $superCls")
            return if (superCls is ParameterizedType)
                this.javaClass.genericSuperclass?.let { t ->
                    (t as? ParameterizedType)?.actualTypeArguments?.first()?.let {
                        (it as? Class<T>)
                    }
                }
            else null
        }
    }
}
