/*
 * Installs itself as the process-wide default uncaught-exception handler, saving the previous
 * handler and storing the token and keywords on DingTalkReport. On a crash, dumpException builds
 * text from a random keyword, the time, device info and the stack trace, then starts
 * DingTalkReporterService with it. defaultExit then passes the crash to the saved handler.
 */
package com.belderix.mx_log_dingtalk.uncaughtHandler

import android.content.Context
import android.content.Intent
import com.belderix.mx_log_dingtalk.dingtalk.DingTalkReport
import com.belderix.mx_log_dingtalk.dingtalk.DingTalkReporterService
import com.belderix.mx_log_dingtalk.info.collectDeviceInfo
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date

class DefaultCrashHandler: ICrashHandler {
    val TAG = "BELDERIX.DefaultCrashHandler"

    private  lateinit var mDefaultHandler: Thread.UncaughtExceptionHandler


    private lateinit var mContext: Context
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")


    override fun init(context: Context, token: String, keyword: Array<String>) {
        mContext = context // 保存上下文
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this)

        DingTalkReport.DINGTALK_TOKEN = token
        DingTalkReport.DINGTALK_KEYWORD = keyword
    }

    override fun dumpException(t: Thread?, e: Throwable?) {
        // 发送信息到消息群
        val keyword = ((0 until DingTalkReport.DINGTALK_KEYWORD.size).random()).let {
            DingTalkReport.DINGTALK_KEYWORD[it]
        }
        val time = dateFormatter.format(Date())
        val sb = StringBuffer()
        sb.append(keyword + '\n')
        sb.append(time + '\n')
        // 收集设备参数信息
        val deviceInfo = collectDeviceInfo(mContext)
        sb.append(deviceInfo)
        // The trace is printed into an in-memory buffer so it can be appended as text; a null
        // throwable adds nothing.
        ByteArrayOutputStream().use {
            e?.printStackTrace(PrintStream(it))
            sb.append(it.toString())
        }
        // 传送至DingTalkReport上报
        mContext.startService(
            Intent(
                mContext,
                DingTalkReporterService::class.java
            ).apply { putExtra("info", sb.toString()) }
        )
    }

    /**
     * init must run first, because mDefaultHandler is lateinit.
     */
    override fun defaultExit(t: Thread?, e: Throwable?) {
        mDefaultHandler.uncaughtException(t, e)
    }

}
