/*
 * Connects page JavaScript to native plugins inside one WebView. Page script calls call through
 * the jsNative interface. Plain commands are dispatched at once, while "ready" and "group" make
 * the bridge pull queued command strings back from window.mingle and split each one into a name,
 * params and a callback id. handle routes each command to plugin methods, registered handlers or a
 * default, on the main thread or a thread pool. Results go back through callSuccess or callFailure
 * as javascript: URLs aimed at window.mingle.
 */
package com.valnerix.miniapp.bridge

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class JavaScriptBridge(private val webView: WebView) {

    private val TAG = "JavaScriptBridge"

    /**
     * A null handler is never stored, because register(name, null) removes the entry instead.
     */
    private var messageHandlers: HashMap<String, ((WBCommand) -> Unit)?> = HashMap()
    private var plugins = ArrayList<WBPlugin>()
    private val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The ten-thread pool is only created the first time a command is dispatched in the
     * background.
     */
    private val executor by lazy { Executors.newFixedThreadPool(10) }
    /**
     * Copied into every plugin's runInBackground at the start of each handle call, so the bridge's
     * setting overrides whatever a plugin set itself.
     */
    private var responseInBackground = false

    private fun fetchNativeGroupCommands(groupId: String) {
        // The group id is JSON-quoted so it lands in the script as a valid string literal. The
        // callback's result is parsed as an array of command strings, and each one goes through
        // handleFetch.
        webView.evaluateJavascript("javascript:window.mingle.fetchNativeGroupCommands(${JSONObject.quote(groupId)})") {
            JSONArray(it).run { (0 until length()).map { index -> optString(index) } }.forEach { cmd ->
                handleFetch(cmd)
            }
        }
    }

    private fun fetchNativeMessages() {
        webView.evaluateJavascript("javascript:window.mingle.fetchNativeCommands()") {
            JSONArray(it).run { (0 until length()).map { index -> optString(index) } }.forEach { cmd ->
                handleFetch(cmd)
            }
        }
    }

    /**
     * Command names map to method names. Every plugin whose own class declares a method named
     * after the command with a single WBCommand parameter gets it, so several plugins can all
     * receive the same command. A handler registered under the name runs as well. The first
     * plugin's defaultCommand runs only when neither matched.
     */
    private fun handle(command: WBCommand) {

        val id = command.command
        var response = false

        // 合法的消息
        for (plugin in plugins) {
            plugin.runInBackground = responseInBackground
            try {
                // getDeclaredMethod sees only methods declared on the plugin's own class, not
                // inherited ones. A plugin without the method throws here, and the catch below
                // logs it and moves on to the next plugin.
                val method = plugin::class.java.getDeclaredMethod(id, WBCommand::class.java)
                if (method.returnType == java.lang.Void.TYPE) {
                    Log.w(TAG, "【JavaScriptBridge】return type is Void")
                } else {
                    Log.e(TAG, "【JavaScriptBridge】return type is ${method.returnType}")
                }
                Log.i(TAG, "selector $id is exist")
                // call is reached from the WebView's JavaScript thread, so work is handed either
                // to the pool or to the main-thread handler.
                if (plugin.runInBackground) {
                    executor.submit {
                        method.invoke(plugin, command)
                    }
                } else {
                    mHandler.post {
                        method.invoke(plugin, command)
                    }
                }
                response = true
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage)
            }
        }

        // 注册的处理器
        messageHandlers[id]?.let {
            response = true
            if (responseInBackground) {
                executor.submit {
                    it.invoke(command)
                }
            } else {
                mHandler.post {
                    it.invoke(command)
                }
            }
        }

        if (!response) {
            plugins.firstOrNull()?.let {
                if (it.runInBackground) {
                    executor.submit {
                        it.defaultCommand(command)
                    }
                } else {
                    mHandler.post {
                        it.defaultCommand(command)
                    }
                }
            }
        }
    }

    /**
     * Splits on the first and last slash, so params may themselves contain slashes. Example
     * "share/{"a":1}/7": firstIndex 5 and lastIndex 13 give command "share", params substring(6,
     * 13) = {"a":1}, and callbackId "7".
     */
    private fun handleFetch(commandContent: String) {
        val len = commandContent.length
        val firstIndex = commandContent.indexOf("/")
        val lastIndex = commandContent.lastIndexOf("/")
        val command = commandContent.subRangeString(0, firstIndex)
        val params = commandContent.subRangeString(firstIndex + 1, lastIndex - firstIndex - 1)
        val callbackId = commandContent.substring(lastIndex + 1, len)

        val wbCommand = WBCommand(this)
        wbCommand.command = command
        wbCommand.paramsString = params
        wbCommand.callbackId = callbackId
        handle(wbCommand)
    }

    @JavascriptInterface
    fun call(cmd: String, params: String?, responseId: String?) {
        Log.w(TAG, "call: $cmd, params: $params, callbackId: $responseId")

        // "ready" and "group" are control words and are never dispatched to plugins. A "group"
        // call with null params does nothing.
        if (cmd == "ready") {
            fetchNativeMessages()
        } else if (cmd == "group") {
            params?.let {
                fetchNativeGroupCommands(it)
            }
        } else {
            val wbCommand = WBCommand(this)
            wbCommand.command = cmd
            wbCommand.paramsString = params
            wbCommand.callbackId = responseId
            handle(wbCommand)
        }
    }

    /**
     * An empty or null responseId becomes the bare literal 0, and any other id is JSON-quoted. For
     * example, id "12" and text "bad" produce javascript:window.mingle.callbackError("12", "bad").
     */
    fun callFailure(callbackStr: String, responseId: String?) {
        val callbackId = if (TextUtils.isEmpty(responseId)) {
            "0"
        } else {
            JSONObject.quote(responseId!!)
        }
        val eval = String.format(
            "javascript:window.mingle.callbackError(%s, %s)",
            callbackId, JSONObject.quote(callbackStr)
        )
        evalJs(eval)
    }

    fun callSuccess(callbackStr: String, responseId: String?) {
        val callbackId = if (TextUtils.isEmpty(responseId)) {
            "0"
        } else {
            JSONObject.quote(responseId!!)
        }
        val eval = String.format(
            "javascript:window.mingle.callbackSuccess(%s, %s)",
            callbackId, JSONObject.quote(callbackStr)
        )
        evalJs(eval)
    }

    fun evalJs(callbackStr: String) {
        Log.i(TAG, "[JavaScriptBridge] callback: $callbackStr")
        // loadUrl is posted to the main looper, so callbacks can be sent from pool threads.
        mHandler.post {
            webView.loadUrl(callbackStr)
        }
    }

    /**
     * Injects the bundled page-side script, which defines window.mingle. Its functions are what
     * the fetch, callbackSuccess and callbackError calls above invoke.
     */
    fun register() {
        webView.loadUrl("javascript:" + script)
    }

    fun register(plugin: WBPlugin) {
        plugins.add(plugin)
    }

    fun register(name: String, handler: ((WBCommand) -> Unit)?) {
        // Blank names are ignored, so they can neither add nor remove a handler.
        if (name.isBlank()) {
            return
        }
        if (handler != null) {
            messageHandlers[name] = handler
        } else {
            messageHandlers.remove(name)
        }
    }

    companion object {
        private val script = "eval(function(p,a,c,k,e,r){e=function(c){return(c<a?'':e(parseInt(c/a)))+((c=c%a)>35?String.fromCharCode(c+29):c.toString(36))};if(!''.replace(/^/,String)){while(c--)r[e(c)]=k[c]||e(c);k=[function(e){return r[e]}];e=function(){return'\\\\w+'};c=1};while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c]);return p}(';(3(){5 k,o;(3(){5 e={},q=[],r={},D=\".\";3 Q(c){5 d=c.w,R=3(a){5 b=a;4(a.12(0)===\".\"){b=c.E.F(0,c.E.13(D))+D+a.F(2)}6 k(b)};c.s={};x c.w;d(R,c.s,c);6 c.s}k=3(a){4(!e[a]){G\"S \"+a+\" 14 15\";}H 4(a y r){5 b=q.F(r[a]).16(\\'->\\')+\\'->\\'+a;G\"17 y 18 19: \"+b;}4(e[a].w){I{r[a]=q.1a;q.J(a);6 Q(e[a])}1b{x r[a];q.1c()}}6 e[a].s};o=3(a,b){4(e[a]){G\"S \"+a+\" 1d 1e\";}e[a]={E:a,w:b}};o.1f=3(a){x e[a]};o.1g=e})();o(\"K\",3(g,h,i){5 j={7:z.T(z.U()*1h),n:{},A:[],B:z.T(z.U()*1i),8:{},9:{},1j:3(a,b,c,d){4(!a)a=\"L\";4(b==t)b={};1.7++;4(c){1.n[1.7]={l:c,m:d}}4(1k(b)==\\'1l\\'){5 p=b}H{5 p=u.v(b)}C.M.N(a,p,1.7)},1m:3(a,b,c,d){4(!a)a=\"L\";4(!b)b={};1.7++;1.n[1.7]={l:c,m:d};5 e=a+\"/\"+u.v(b)+\"/\"+1.7;1.A.J(e)},1n:3(){5 a=u.v(1.A);1.A=[];6 a},1o:3(){C.M.N(\"1p\",t,t)},1q:3(){1.B++;1.8[1.B]=[];6 1.B},1r:3(a,b,c,d,e){4(!1.8[e])6 O;4(!a)a=\"L\";4(!b)b={};1.7++;1.n[1.7]={l:c,m:d};5 f=a+\"/\"+u.v(b)+\"/\"+1.7;1.8[e].J(f);6 V},1s:3(a){4(!1.8[a])6 O;C.M.N(\"1t\",a,t)},1u:3(a){4(!1.8[a])6[];5 b=u.v(1.8[a]);1.8[a]=[];6 b},1v:3(a,b){I{j.P(a,b,V)}W(e){X.Y(\"Z y 10 11: \"+a+\" = \"+e)}},1w:3(a,b){I{j.P(a,b,O)}W(e){X.Y(\"Z y 10 11: \"+a+\" = \"+e)}},P:3(a,b,c){5 d=1.n[a];4(d){4(c){d.l&&d.l(b)}H{d.m&&d.m(b)}x j.n[a]}},1x:3(a,b,c){4(!a||!b||!c)6;1.9[a]={l:b,m:c}},1y:3(a){4(!1.9[a])6;1.9[a]=t},1z:3(a,b){4(!1.9[a])6;5 c=1.9[a];c.l&&c.l(a,b)},1A:3(a,b){4(!1.9[a])6;5 c=1.9[a];c.m&&c.m(a,b)}};i.s=j});C.K=k(\"K\")})();',62,99,'|this||function|if|var|return|callbackId|groups|listeners||||||||||||success|fail|callbacks|define||requireStack|inProgressModules|exports|null|JSON|stringify|factory|delete|in|Math|commandQueue|groupId|window|SEPERATOR|id|slice|throw|else|try|push|mingle|defaultCommand|jsNative|call|false|callbackFromNative|build|localRequire|module|floor|random|true|catch|console|log|Error|error|callback|charAt|lastIndexOf|not|found|join|Cycle|require|graph|length|finally|pop|already|defined|remove|moduleMap|2000000000|300|invoke|typeof|string|dispatchCommand|fetchNativeCommands|activate|ready|createGroup|dispatchCommandInGroup|activateGroup|group|fetchNativeGroupCommands|callbackSuccess|callbackError|addGapListener|removeListener|triggerListenerSuccess|triggerListenerFail'.split('|'),0,{}))"
    }
}

/**
 * Exposes the bridge to page script as jsNative and registers the first plugin, which is the one
 * used for defaultCommand. An interface added with addJavascriptInterface becomes visible to pages
 * loaded afterwards.
 */
fun WebView.initBridge(plugin: WBPlugin) = JavaScriptBridge(this).apply {
    addJavascriptInterface(this, "jsNative")
    register(plugin)
}

/**
 * Takes a start index and a length, not an end index, unlike substring.
 */
private fun String.subRangeString(startIndex: Int, count: Int): String {
    return substring(startIndex, startIndex + count)
}
