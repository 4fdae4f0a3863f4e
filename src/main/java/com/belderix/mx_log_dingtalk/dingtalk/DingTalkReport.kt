/*
 * Posts a text message to a DingTalk robot webhook on a background thread. The URL and token come
 * from the mutable fields at the moment of the call, and the callback runs after every attempt,
 * whether the send succeeded or threw.
 */
package com.belderix.mx_log_dingtalk.dingtalk

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object DingTalkReport {
    var DINGTALK_URL = "https://oapi.dingtalk.com/robot/send"
    var DINGTALK_TOKEN = ""
    var DINGTALK_KEYWORD = arrayOf<String>()

    fun report(info: String, callback: () -> Unit) {
        // 主线程不能访问网络
        Thread {
            try {
                val message = JSONObject()
                    .put("msgtype", "text")
                    .put("text", JSONObject().put("content", info))
                val connection = URL("$DINGTALK_URL?access_token=$DINGTALK_TOKEN").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
                connection.outputStream.use { it.write(message.toString().toByteArray()) }
                // The body is read and thrown away, so an errcode in the reply is never looked at.
                // Only HTTP error statuses or I/O failures reach the catch.
                connection.inputStream.use { it.readBytes() }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The callback runs on this worker thread, not on the thread that called report.
                callback()
            }
        }.start()
    }
}
