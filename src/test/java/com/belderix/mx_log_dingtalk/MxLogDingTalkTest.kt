/*
 * Robolectric tests for both halves of crash reporting. A crash on another thread must reach the
 * handler installed by DingTalkManager.init, which starts DingTalkReporterService with an info
 * extra. The service must post that text to the local DingTalkRobot and then stop itself and kill
 * the process, even when the post is refused or cannot connect.
 */
package com.belderix.mx_log_dingtalk

import android.content.Context
import android.content.Intent
import android.os.Process
import com.belderix.mx_log_dingtalk.dingtalk.DingTalkManager
import com.belderix.mx_log_dingtalk.dingtalk.DingTalkReport
import com.belderix.mx_log_dingtalk.dingtalk.DingTalkReporterService
import com.belderix.mx_log_dingtalk.uncaughtHandler.ICrashHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import stubs.DingTalkRobot

@RunWith(RobolectricTestRunner::class)
class MxLogDingTalkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keywords = arrayOf("crash", "bug")
    private val robot = DingTalkRobot("token", keywords)

    @After
    fun close() = robot.close()

    /**
     * Throwing on a worker thread and joining it delivers the error to the default uncaught
     * handler before the test goes on.
     */
    private fun crash(error: Throwable) = Thread { throw error }.apply { start() }.join()

    private fun report(token: String) {
        DingTalkReport.DINGTALK_URL = robot.url
        DingTalkReport.DINGTALK_TOKEN = token
        val service = Robolectric.buildService(DingTalkReporterService::class.java, Intent().putExtra("info", "bug: boom"))
            .create().startCommand(0, 1).get()
        val done = { shadowOf(service).isStoppedBySelf && ShadowProcess.wasKilled(Process.myPid()) }
        // Polls up to 1000 times at 10 ms each, about 10 seconds, because stopping and killing
        // happen after the service call returns.
        repeat(1000) { if (!done()) Thread.sleep(10) }
        assertTrue(done())
    }

    @Test
    fun crashIsWrittenUpAndHandedToTheService() {
        val previous = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous.add(e) }
        DingTalkManager.init(app, "token", keywords)
        val error = IllegalStateException("boom")
        crash(error)
        val intent = shadowOf(app).nextStartedService
        assertEquals(DingTalkReporterService::class.java.name, intent.component!!.className)
        val info = intent.getStringExtra("info")!!
        // The first line of info must equal a keyword, which is enough for the robot's substring
        // check to accept the text.
        assertTrue(info, info.substringBefore('\n') in keywords && "ANDROID_SDK_INT=35\n" in info && "boom" in info)
        // The handler set before init must still receive the same error, so the earlier handler is
        // kept in the chain.
        assertEquals(listOf(error), previous)
    }

    @Test
    fun callersHandlerDumpsThenExits() {
        val calls = mutableListOf<String>()
        DingTalkManager.init(app, "token", keywords, object : ICrashHandler {
            override fun init(context: Context, token: String, keyword: Array<String>) =
                Thread.setDefaultUncaughtExceptionHandler(this)
            // Rethrowing here must not keep defaultExit from running, as the expected call list
            // shows.
            override fun dumpException(t: Thread?, e: Throwable?) { calls.add("dump"); throw e!! }
            override fun defaultExit(t: Thread?, e: Throwable?) { calls.add("exit") }
        })
        crash(RuntimeException())
        assertEquals(listOf("dump", "exit"), calls)
    }

    @Test
    fun robotReceivesTheReport() {
        report("token")
        assertEquals("bug: boom", robot.messages.poll())
    }

    @Test
    fun refusedOrFailedReportStillStopsServiceAndProcess() {
        // With this token the robot answers errcode 300001, yet the flow must end the same way.
        report("wrong")
        // With the robot stopped the post cannot connect, and the service must still stop and kill
        // the process.
        robot.close()
        report("token")
        val restarted = Robolectric.setupService(DingTalkReporterService::class.java)
        // A null intent, as after a sticky restart, must also make the service stop itself.
        restarted.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }
}
