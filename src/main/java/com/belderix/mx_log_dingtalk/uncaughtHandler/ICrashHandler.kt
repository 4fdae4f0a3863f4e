/*
 * Crash handler contract whose uncaughtException runs dumpException and then defaultExit, the
 * latter in a finally block so it runs even when dumping throws.
 */
package com.belderix.mx_log_dingtalk.uncaughtHandler

import android.content.Context

interface ICrashHandler: Thread.UncaughtExceptionHandler {
    fun init(context: Context, token: String, keyword: Array<String>)
    fun dumpException(t: Thread?, e: Throwable?)
    fun defaultExit(t: Thread?, e: Throwable?)


    override fun uncaughtException(t: Thread?, e: Throwable?) {
        try {
            dumpException(t, e)
        } finally {
            defaultExit(t, e)
        }
    }
}
