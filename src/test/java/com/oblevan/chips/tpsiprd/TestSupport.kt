package com.oblevan.chips.tpsiprd

import android.os.Looper
import android.provider.Settings
import com.oblevan.chips.tpsiprd.util.ApiUtil
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Starts the portal stand-in and points ApiUtil's endpoints at it, as runs do. */
fun startPortal(): PortalServer {
    val server = PortalServer().start()
    ApiUtil.M_ATTENDANCE_DETAILS_1ST_SHIFT = server.baseUrl + "attendence_first_details"
    ApiUtil.M_ATTENDANCE_DETAILS_2ND_SHIFT = server.baseUrl + "attendence_second_details"
    ApiUtil.M_FEEDBACK_DETAILS = server.baseUrl + "feedback_details"
    ApiUtil.M_RELIVING_DETAILS = server.baseUrl + "reliving_details?training_id="
    // A device has an Android ID; Robolectric's has none until it is set.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-42")
    return server
}

/** Volley answers on the main looper: idle it until the answer has been handled. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "no answer within 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs [run] with the URL of a server that answers every request with [body], a reply the portal stand-in never gives. */
fun answering(body: String, run: (url: String) -> Unit) {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    try {
        run("http://127.0.0.1:${server.address.port}/")
    } finally {
        server.stop(0)
    }
}
