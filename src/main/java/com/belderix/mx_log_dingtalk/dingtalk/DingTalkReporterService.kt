/*
 * Service that takes a crash report string from the "info" extra and passes it to
 * DingTalkReport.report; when that callback runs, the service stops itself and kills the process
 * it runs in.
 */
package com.belderix.mx_log_dingtalk.dingtalk

import android.app.Service
import android.content.Intent
import android.os.IBinder

class DingTalkReporterService  : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val exceptionInfo = intent?.getStringExtra("info") ?: return START_NOT_STICKY.also { stopSelf() }
        DingTalkReport.report(exceptionInfo) {
            stopSelf()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
