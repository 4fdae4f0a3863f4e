// Stand-in for DingTalk's robot webhook (its server can't be had here) on 127.0.0.1: it checks
// the access_token and keywords and keeps the accepted texts.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class DingTalkRobot(token: String, keywords: Array<String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/robot/send"
    val messages: BlockingQueue<String> = LinkedBlockingQueue()

    init {
        // Only text messages are read; other msgtype bodies make this handler throw, whereas
        // DingTalk's robot also accepts types such as markdown.
        server.createContext("/robot/send") { exchange ->
            val content = JSONObject(exchange.requestBody.readBytes().decodeToString())
                .getJSONObject("text").getString("content")
            val answer = when {
                exchange.requestURI.query != "access_token=$token" -> """{"errcode":300001}"""
                keywords.none { it in content } -> """{"errcode":310000}"""
                else -> {
                    messages.add(content)
                    """{"errcode":0}"""
                }
            }.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun close() = server.stop(0)
}
