/*
 * Sets up crash reporting by passing the context, token and keyword list to a crash handler's
 * init; when no handler is given, one shared DefaultCrashHandler is used.
 */
package com.belderix.mx_log_dingtalk.dingtalk

import android.content.Context
import com.belderix.mx_log_dingtalk.uncaughtHandler.DefaultCrashHandler
import com.belderix.mx_log_dingtalk.uncaughtHandler.ICrashHandler

object DingTalkManager {
    private val defaultCrashHandler = DefaultCrashHandler()
    fun init(context: Context, token: String, keyword: Array<String>) {
        init(context, token, keyword, defaultCrashHandler)
    }

    fun init(context: Context, token: String, keyword: Array<String>, handler: ICrashHandler = defaultCrashHandler) {
        handler.init(context, token, keyword)
    }
}
