// Stand-in for Capacitor's Android library, which is not served here: only what the plugin calls.
package com.getcapacitor

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

annotation class PluginMethod

class JSObject : JSONObject()

class PluginCall(private val data: JSONObject) {
    var result: JSObject? = null
    var error: String? = null

    fun getString(name: String): String? = data.opt(name) as? String

    fun resolve(value: JSObject = JSObject()) {
        result = value
    }

    fun reject(message: String) {
        error = message
    }
}

open class Plugin {
    lateinit var context: Context
    var activity: AppCompatActivity? = null

    open fun handleOnPause() {}
}
