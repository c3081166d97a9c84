/*
 * Drives NativeHTTPTaskInstance against a local HttpServer and checks the response text, the
 * callback trace in NativeCore.HTTPTask.callbacks and the recorded system events. Every test goes
 * through run, which configures a task, clears the event list, starts the task and polls until it
 * finishes. The server echoes the method, the X-Game header and the body, so the response text
 * shows what the task sent.
 */
package com.torverel.ivorysdk.core

import com.sun.net.httpserver.HttpServer
import com.torverel.stubs.nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HttpTaskTest : IvoryTestBase() {

    /** A server on this machine: answers with the method and the body it got, or 404 under /missing. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Game")} $body".toByteArray()
            // The echoed body is sent for 404 as well, which is why the error test still expects
            // the echoed text.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun run(method: String, path: String, body: String?, port: Int = server.address.port): NativeHTTPTaskInstance {
        val task = NativeHTTPTaskInstance(URL("http://127.0.0.1:$port$path"))
        task.SetRequestMethod(method)
        task.AddHeaderFields(hashMapOf("X-Game" to "quest"))
        // Cleared before the start, so names() holds only the events of this task.
        events.clear()
        task.StartTask(body?.toByteArray())
        // Polls 500 times at 10 ms, about five seconds. The task is returned only once GetState()
        // returns 3 and the completion event has been recorded.
        repeat(500) {
            if (task.GetState().toInt() == 3 && names().contains(Ivory_Java.SystemEvents.HTTP_FILE_DOWNLOAD_Complete)) return task
            Thread.sleep(10)
        }
        throw AssertionError("task did not complete")
    }

    @Test
    fun getReportsResponseProgressDataAndCompletion() {
        val task = run("GET", "/scores", null)
        val url = "http://127.0.0.1:${server.address.port}/scores"
        assertEquals("GET quest ", task.GetDataString())
        // The body "GET quest " is 10 bytes (3 for the method, 5 for the header and two spaces,
        // with an empty request body), which gives the progress totals of 10.
        assertEquals(listOf("OnResponse($url, 200)", "OnProgress(0, 10)", "OnProgress(10, 10)", "OnCompleted()"), NativeCore.HTTPTask.callbacks)
        assertEquals(listOf(Ivory_Java.SystemEvents.HTTP_FILE_DOWNLOAD_Complete), names())
    }

    @Test
    fun postAndPatchSendTheirBodies() {
        assertEquals("POST quest {\"level\":3}", run("POST", "/scores", "{\"level\":3}").GetDataString())
        assertEquals("PATCH quest {\"level\":4}", run("PATCH", "/scores", "{\"level\":4}").GetDataString())
    }

    @Test
    fun errorStatusReportsTheErrorAndItsBody() {
        val task = run("GET", "/missing", null)
        assertEquals("GET quest ", task.GetDataString())
        assertTrue(NativeCore.HTTPTask.callbacks.contains("OnError(404, Not Found)"))
        assertEquals("OnCompleted()", NativeCore.HTTPTask.callbacks.last())
        assertEquals("{\"status\":404,\"error\":\"Not Found\"}", payload(Ivory_Java.SystemEvents.HTTP_FILE_DOWNLOAD_Error))
    }

    @Test
    fun failedConnectionReportsAnError() {
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection fails and the callbacks report -1. The callback list serves as the assertion
        // message.
        val closedPort = ServerSocket(0).use { it.localPort }
        run("GET", "/scores", null, closedPort)
        assertTrue(NativeCore.HTTPTask.callbacks.toString(), NativeCore.HTTPTask.callbacks.any { it.startsWith("OnError(-1, ") })
        assertEquals("OnCompleted()", NativeCore.HTTPTask.callbacks.last())
    }
}
